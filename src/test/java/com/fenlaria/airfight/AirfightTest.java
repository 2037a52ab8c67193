package com.fenlaria.airfight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenlaria.plane.sdkmgr.SDKApplication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AirfightTest {

    @After
    public void tearDown() throws Exception {
        GameTestSupport.resetSingletons();
    }

    @Test
    public void launchLogsInAndHandsTheLoginToLua() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof SDKApplication);

        GameTestSupport.launch();

        List<String> lua = GameTestSupport.luaCalls();
        assertEquals(1, lua.size());
        assertTrue(lua.get(0), lua.get(0).startsWith("onSDKLoginSuccessNew: "));
        JSONObject login = new JSONObject(lua.get(0).substring("onSDKLoginSuccessNew: ".length()));
        assertEquals("quicksdk", login.getString("channel"));
        assertTrue(login.getString("uid").length() > 0);
    }
}
