/*
 * Tests call Picker.start, take the PickActivity intent it started and set up that activity. They
 * then answer the picker PickActivity opened for a result and read the core's nativePicked lines
 * through CoreLog. Each line carries the request number, the quoted cache path and the list of
 * picked files.
 */
package team.reddy.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import team.reddy.CoreLog;
import team.reddy.OtherApp;

@RunWith(RobolectricTestRunner.class)
public class PickActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final String cache = "\"" + app.getCacheDir().getAbsolutePath() + "\"";

    @Before
    public void clearCore() throws Exception {
        CoreLog.clear();
    }

    /** PickActivity as Picker starts it, with the picker it opened. */
    private ActivityController<PickActivity> pick(long request, String kind, String action) {
        // Picker starts PickActivity from the application, so its intent is taken from the
        // application's started activities.
        Picker.start(app, request, kind);
        ActivityController<PickActivity> pick =
                Robolectric.buildActivity(PickActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        if (action != null) {
            // Peeking leaves the picker intent queued, so answer() can take it later.
            assertEquals(action, shadowOf(pick.get()).peekNextStartedActivityForResult().intent.getAction());
        }
        return pick;
    }

    private void answer(ActivityController<PickActivity> pick, int result, Intent data) {
        // This takes the picker intent and delivers the result to PickActivity as that picker's
        // answer.
        Intent picker = shadowOf(pick.get()).getNextStartedActivityForResult().intent;
        shadowOf(pick.get()).receiveResult(picker, result, data);
    }

    @Test
    public void pickedFilesReachTheCoreUnderTheRequest() throws Exception {
        // The files kind opens documents with multiple selection allowed.
        ActivityController<PickActivity> pick = pick(7, "files", Intent.ACTION_OPEN_DOCUMENT);
        assertTrue(shadowOf(pick.get()).peekNextStartedActivityForResult().intent
                .getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // Of the other app's file and a uri under the app's own file authority, only the first
        // reaches the core, under request 7.
        ClipData picked = ClipData.newRawUri("", OtherApp.file("a.txt", "hello"));
        picked.addItem(new ClipData.Item(Uri.parse("content://team.reddy.android.files/files/own")));
        Intent result = new Intent();
        result.setClipData(picked);
        answer(pick, Activity.RESULT_OK, result);
        assertEquals(List.of("nativePicked(7, " + cache + ", [{\"Shown a.txt\" at 0 for -1: 5 bytes}])"),
                CoreLog.await("nativePicked"));
        // Destroying after the answer adds no second line.
        pick.pause().stop().destroy();
        assertEquals(1, CoreLog.lines().size());
    }

    @Test
    public void kindsChooseThePickerAndAnEmptyAnswerComesOnce() throws Exception {
        ActivityController<PickActivity> image = pick(1, "image", MediaStore.ACTION_PICK_IMAGES);
        Intent imagePicker = shadowOf(image.get()).peekNextStartedActivityForResult().intent;
        assertEquals("image/*", imagePicker.getType());
        assertFalse(imagePicker.hasExtra(MediaStore.EXTRA_PICK_IMAGES_MAX));
        answer(image, Activity.RESULT_CANCELED, null);
        CoreLog.await("nativePicked(1");
        image.pause().stop().destroy();

        // The media kind asks for the platform's maximum count. Finishing without an answer still
        // sends request 2 an empty list.
        ActivityController<PickActivity> media = pick(2, "media", MediaStore.ACTION_PICK_IMAGES);
        assertEquals(MediaStore.getPickImagesMaxLimit(), shadowOf(media.get())
                .peekNextStartedActivityForResult().intent.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0));
        media.get().finish();
        media.pause().stop().destroy();

        // Other kinds open a single document. Request 3 is destroyed without finishing or an
        // answer, and it sends no line.
        ActivityController<PickActivity> single = pick(3, "anything", Intent.ACTION_OPEN_DOCUMENT);
        assertFalse(shadowOf(single.get()).peekNextStartedActivityForResult().intent
                .getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        single.pause().stop().destroy();

        // With activity checks on, the picker intent finds no handler, so nothing is peeked.
        // Request 4 still gets an empty answer.
        shadowOf(app).checkActivities(true);
        pick(4, "files", null).pause().stop().destroy();
        assertEquals(List.of("nativePicked(1, " + cache + ", [])", "nativePicked(2, " + cache + ", [])",
                "nativePicked(4, " + cache + ", [])"), CoreLog.lines());
    }
}
