package calvato.kab.sekabar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.karumi.dexter.Dexter;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Helpers the tests share.
 */
final class TestSupport {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Dexter keeps its request in a static field, which would leak from one test into the next.
     */
    static void resetDexter() {
        ReflectionHelpers.setStaticField(Dexter.class, "instance", null);
    }

    /**
     * Runs the main looper, its clock moving on, until the condition holds or ten seconds pass.
     */
    static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("condition not met in time");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
