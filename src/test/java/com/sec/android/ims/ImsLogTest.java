package com.sec.android.ims;

import static org.junit.Assert.assertEquals;

import android.os.SystemProperties;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** ImsLog takes its level from persist.radio.imsfwloglevel when it loads. */
@RunWith(RobolectricTestRunner.class)
public class ImsLogTest {

    /** Loads ImsLog anew, as a new process would, and logs one line at each level. */
    private List<String> logAtEveryLevel(String level) throws Exception {
        SystemProperties.set("persist.radio.imsfwloglevel", level);
        ClassLoader fresh = new ClassLoader(ImsLog.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals(ImsLog.class.getName())) {
                    return super.loadClass(name, resolve);
                }
                try (InputStream in = getParent().getResourceAsStream("com/sec/android/ims/ImsLog.class")) {
                    byte[] bytes = in.readAllBytes();
                    return defineClass(name, bytes, 0, bytes.length);
                } catch (java.io.IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        };
        Class<?> log = fresh.loadClass(ImsLog.class.getName());
        ShadowLog.clear();
        for (String method : new String[] {"m", "d", "v", "e"}) {
            Method call = log.getMethod(method, String.class, String.class);
            call.invoke(null, "tag", method);
        }
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("IMSFW")) {
            logged.add(item.msg);
        }
        return logged;
    }

    @Test
    public void levelFromPropertyDecidesWhatIsLogged() throws Exception {
        assertEquals(List.of("tag: e"), logAtEveryLevel("0"));
        assertEquals(List.of("tag: m", "tag: e"), logAtEveryLevel("1"));
        assertEquals(List.of("tag: m", "tag: d", "tag: e"), logAtEveryLevel("2"));
        assertEquals(List.of("tag: m", "tag: d", "tag: v", "tag: e"), logAtEveryLevel("3"));
        assertEquals(List.of("tag: e"), logAtEveryLevel("7"));
    }
}
