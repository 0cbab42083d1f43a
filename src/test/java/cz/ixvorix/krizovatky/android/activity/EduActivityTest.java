/*
 * Walks the education screens with Robolectric. A city button on the home screen opens the
 * junction list for that city key, a junction opens its map detail, and Home leads to the main
 * menu. Previous and next step through the junctions of all cities and wrap around, and a junction
 * list opened without a city finishes at once.
 */
package cz.ixvorix.krizovatky.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cz.ixvorix.krizovatky.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EduActivityTest {

    /**
     * index counts from the second-to-last child, so 0 picks that child and 1 the last one; in a
     * container of 5 children, index 1 gives child 4.
     */
    private static Button lastButton(Activity activity, int containerId, int index) {
        ViewGroup container = (ViewGroup) activity.findViewById(containerId);
        return (Button) container.getChildAt(container.getChildCount() - 2 + index);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void citiesLeadToTheirJunctionsAndTheJunctionDetail() {
        EduHomeActivity home = Robolectric.buildActivity(EduHomeActivity.class).setup().get();
        Button cityB = lastButton(home, R.id.form, 1);
        assertEquals("Ukázkové město B", cityB.getText().toString());
        cityB.performClick();
        // The click only records the intent, so the test takes it here and starts the next screen
        // with it.
        Intent list = shadowOf(home).getNextStartedActivity();
        assertEquals("mesto_b", list.getStringExtra("cityKey"));

        EduJunctListActivity junctions = Robolectric.buildActivity(EduJunctListActivity.class, list).setup().get();
        assertEquals("Ukázkové město B", text(junctions, R.id.eduHeaderText));
        lastButton(junctions, R.id.eduJunctList, 0).performClick();
        Intent detail = shadowOf(junctions).getNextStartedActivity();

        EduMapActivity map = Robolectric.buildActivity(EduMapActivity.class, detail).setup().get();
        assertEquals("Křižovatka B1", text(map, R.id.eduHeaderSubText));
        assertEquals("Ukázková křižovatka B1", text(map, R.id.eduTextTitle));
        assertTrue(text(map, R.id.eduAccidents).contains("2023"));

        map.findViewById(R.id.btnHome).performClick();
        assertEquals(MainMenuActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void previousAndNextWalkThroughAllCitiesAndWrap() {
        // A created but not set-up EduHomeActivity is enough to build the detail intent.
        Intent detail = EduMapActivity.createIntent(Robolectric.buildActivity(EduHomeActivity.class).get(), "mesto_a", "Křižovatka A1");
        EduMapActivity map = Robolectric.buildActivity(EduMapActivity.class, detail).setup().get();
        // From A1, previous wraps to the last junction of city B, B2; two nexts then go from B2 to
        // A1 to A2, so the walk runs A1, A2, B1, B2.
        map.findViewById(R.id.btnMovePrevious).performClick();
        assertEquals("Ukázkové město B", text(map, R.id.eduHeaderText));
        assertEquals("Křižovatka B2", text(map, R.id.eduHeaderSubText));
        map.findViewById(R.id.btnMoveNext).performClick();
        map.findViewById(R.id.btnMoveNext).performClick();
        assertEquals("Křižovatka A2", text(map, R.id.eduHeaderSubText));
        assertEquals("", text(map, R.id.eduAccidents));
    }

    @Test
    public void theJunctionListWithoutACityCloses() {
        assertTrue(Robolectric.buildActivity(EduJunctListActivity.class).setup().get().isFinishing());
    }
}
