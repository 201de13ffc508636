package com.pelnevo.bookcollege;

import android.content.Context;
import android.content.pm.IPackageManager;
import java.lang.reflect.Proxy;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@BeforeClass public static void server() { TestServer.start(); }
	@Test public void starts() {
		Context base = RuntimeEnvironment.getApplication().getBaseContext();
		Object apm = base.getPackageManager();
		final IPackageManager pm = ReflectionHelpers.getField(apm, "mPM");
		ReflectionHelpers.setField(apm, "mPM", Proxy.newProxyInstance(IPackageManager.class.getClassLoader(), new Class<?>[] { IPackageManager.class },
				(p, m, a) -> m.getName().equals("getSdkSandboxPackageName") ? "com.android.sdksandbox" : m.invoke(pm, a)));
		ReflectionHelpers.setField(RuntimeEnvironment.getActivityThread(), "mSystemContext", base);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		Assert.assertNotNull(a.findViewById(R.id.pager));
	}
}
