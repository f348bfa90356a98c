// The start command: runs the real app in Robolectric (the host) against the stub API server and prints the screen it reaches.
package stub;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.obneria.tomvpn.ui.start.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Not matched by Surefire's default patterns: run with `mvn -B test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false`. */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.start(app);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Host.idleUntil(launcher::isFinishing);

        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull("the launcher started no activity", next);
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, next).setup().get();
        long end = System.currentTimeMillis() + 1000;
        Host.idleUntil(() -> System.currentTimeMillis() > end);

        System.out.println("=== screen ===");
        System.out.println(Host.screen(activity));
        System.out.println("=== screen ===");
    }
}
