package ralmetor.pinturasneiraasesor;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start, not a test (surefire's default run leaves it out, and it asserts nothing):
 * starts the app under Robolectric as a phone would, its Application subclass and then the
 * launcher MainActivitys, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Activity screen = Robolectric.buildActivity(MainActivitys.class).setup().get();
        System.out.println("== " + screen.getTitle() + " (" + screen.getClass().getSimpleName() + ")");
        print(screen.findViewById(android.R.id.content), "");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        } else {
            String line = indent + view.getClass().getSimpleName();
            try {
                line += " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException e) {
                // a view without an id
            }
            if (view instanceof EditText) {
                line += " [" + ((EditText) view).getText() + "] hint: " + ((EditText) view).getHint();
            } else if (view instanceof TextView) {
                line += " \"" + ((TextView) view).getText() + "\"";
            }
            System.out.println(line);
        }
    }
}
