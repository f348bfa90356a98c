// The host's part (what Android's system does for the app) under Robolectric, for the start command and the tests.
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.net.ServerUrls;
import com.proxy.ivan.IvanService;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

public final class Host {
    /** The IvanService the system created and bound for the app. */
    public static IvanService service;

    private Host() {
    }

    /**
     * Points the mirrors at the stub server and binds the SDK's service like the system would.
     * Call it first in a test, before anything runs the main looper.
     */
    public static IvanService start(Application app) {
        ServerUrls.INSTANCE.setBaseUrls(new String[]{ApiServer.get().baseUrl()});
        // onCreate directly: the controller's create() would run the main looper too early (see below).
        service = Robolectric.buildService(IvanService.class).get();
        service.onCreate();
        ComponentName name = new ComponentName(app, IvanService.class);
        IBinder binder = service.onBind(new Intent(app, IvanService.class));
        // BaseApplication.onCreate already bound, and Robolectric queued onServiceConnected on the main
        // looper with its default record, then (null, null). Filling that record in place makes the
        // queued call deliver this binder (once, like the system), and every later bind too.
        ShadowInstrumentation instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        Object record = ReflectionHelpers.getField(instrumentation, "defaultServiceConnectionData");
        ReflectionHelpers.setField(record, "componentNameForBindService", name);
        ReflectionHelpers.setField(record, "binderForBindService", binder);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** Runs the main looper (where background threads post their results) until done, at most about 10 s. */
    public static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting on the main looper");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The activity's simple class name, then the text of every visible TextView with text, one a line. */
    public static String screen(Activity a) {
        StringBuilder sb = new StringBuilder(a.getClass().getSimpleName());
        collect(a.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // A hidden view hides its children too.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text != null && text.length() > 0) {
                sb.append('\n').append(text);
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }
}
