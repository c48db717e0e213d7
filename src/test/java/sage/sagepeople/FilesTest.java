/*
 * Robolectric tests of the files channel and the helpers behind it. They cover selecting a file
 * through a chooser started for result, including the permission and camera paths, opening a temp
 * file in another app, and deleting the temp folder. They also check that created temp files stay
 * inside that folder. Calls are sent as the Dart side would send them, and replies are awaited
 * while the main looper runs. pick answers the picker the app started for result, as the system
 * would. Each test launches a fresh MainActivity.
 */
package sage.sagepeople;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import io.flutter.embedding.engine.dart.DartExecutor;
import sage.sagepeople.plugin.core.files.FileSystemDelegate;
import sage.sagepeople.plugin.core.files.MimeTypes;
import sage.sagepeople.plugin.core.shared.PermissionManager;

/** Jobs 9 and 10: select a file, open a file, delete the temporary files. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    private static final String FILES = "com.sage.people/files";
    private MainActivity activity;
    private ShadowActivity shadowActivity;

    @Before
    public void launch() {
        activity = Host.launch().get();
        shadowActivity = shadowOf(activity);
    }

    /**
     * Sends selectFile without waiting, so the test can answer the picker before the reply
     * arrives; a null fileTypes means no filter.
     */
    private DartExecutor.Reply selectFile(Object fileTypes) {
        return Host.dart(activity).send(FILES, "selectFile", Host.map("fileTypes", fileTypes));
    }

    /** The picker that the app started for result, answered by the system with the given result. */
    private Intent pick(int resultCode, Intent data) {
        // Returns the started intent, which is a chooser that wraps the document picker.
        ShadowActivity.IntentForResult picker = shadowActivity.getNextStartedActivityForResult();
        // 3001 is the request code file selection uses, so a different code means some other flow
        // started the activity.
        assertEquals(3001, picker.requestCode);
        shadowActivity.receiveResult(picker.intent, resultCode, data);
        return picker.intent;
    }

    /**
     * Files the app copies or creates go into the temp subfolder of the cache.
     */
    private File tempFile(String name) {
        return new File(activity.getCacheDir(), "temp/" + name);
    }

    @Test
    public void selectedExternalFileIsCopiedIntoTemp() throws Exception {
        // Read permission is granted first, so no permission request interrupts the flow.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Uri picked = Uri.parse("content://com.example.documents/document/report.v2.pdf");
        // The resolver is given bytes for the picked URI, so the copy into temp can be checked.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("%PDF-1.4".getBytes()));

        // Only the PDF type is passed on to the picker and application/zip is dropped, as the next
        // assertions show.
        DartExecutor.Reply reply = selectFile(List.of(MimeTypes.PDF, "application/zip"));
        Intent chooser = pick(Activity.RESULT_OK, new Intent().setData(picked));
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertArrayEquals(new String[]{"application/pdf"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        // No extra initial intents are added to the chooser in this case.
        assertNull(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));

        // The reply is the temp file's name. Only the last dot starts the extension, so
        // "report.v2" survives, possibly followed by extra characters, then ".pdf".
        String name = (String) Host.await(reply).value;
        assertTrue(name, name.startsWith("report.v2") && name.endsWith(".pdf"));
        assertEquals("%PDF-1.4", new String(Files.readAllBytes(tempFile(name).toPath())));
    }

    @Test
    public void selectionAnswersCancelOwnFilesAndASecondCall() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Host.installApp(activity, "camera", new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));

        DartExecutor.Reply first = selectFile(null);
        // A second selectFile while the first picker is open is refused at once with
        // files_selection_in_progress, and the first call stays pending.
        assertEquals("files_selection_in_progress", Host.await(selectFile(null)).errorCode);
        // Cancelling answers the first call with success and a null value, not an error.
        Intent chooser = pick(Activity.RESULT_CANCELED, null);
        assertTrue(Host.await(first).answered);
        assertNull(first.value);
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Without a filter the picker offers every supported type. Because a camera app is
        // installed, the chooser's first initial intent is an image capture.
        assertEquals(MimeTypes.getAllSupportedMimeTypes(), List.of(picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

        DartExecutor.Reply own = selectFile(List.of("image/*"));
        // A URI from the app's own file provider under temp already names a temp file, so its
        // name, photo1.jpg, is returned as it is.
        pick(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://sage.sagepeople.core.fileprovider/temp/photo1.jpg")));
        assertEquals("photo1.jpg", Host.await(own).value);

        Uri cv = Uri.parse("content://com.example.docs/document/cv.pdf");
        shadowOf(activity.getContentResolver()).registerInputStream(cv, new ByteArrayInputStream("%PDF".getBytes()));
        // A two-letter name, cv, still yields a temp file ending in .pdf that holds the picked
        // bytes.
        DartExecutor.Reply shortName = selectFile(List.of(MimeTypes.PDF));
        pick(Activity.RESULT_OK, new Intent().setData(cv));
        String name = (String) Host.await(shortName).value;
        assertTrue(name, name.endsWith(".pdf"));
        assertEquals("%PDF", new String(Files.readAllBytes(tempFile(name).toPath())));
    }

    @Test
    public void refusedPermissionLeavesOnlyTheCamera() throws Exception {
        // Without granted permission or a camera, the app first asks for read permission.
        DartExecutor.Reply noCamera = selectFile(List.of("image/*"));
        ShadowActivity.PermissionsRequest request = shadowActivity.getLastRequestedPermission();
        // Denial leaves no way to pick a file, so the call answers null and a toast explains why.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(Host.await(noCamera).value);
        assertEquals("No app was found to select the file", ShadowToast.getTextOfLatestToast());

        // With a camera installed, denying read permission still leaves image capture, so the
        // chooser wraps the capture intent.
        Host.installApp(activity, "camera", new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        DartExecutor.Reply images = selectFile(List.of("image/*"));
        request = shadowActivity.getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // RESULT_OK with no data is how a capture returns. The photo goes to the EXTRA_OUTPUT URI
        // given to the camera, and its last path segment is the reply.
        Intent chooser = pick(Activity.RESULT_OK, null);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Uri photo = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(photo.getLastPathSegment(), Host.await(images).value);

        // The camera cannot supply a PDF, so denial ends this selection with null and the same
        // toast, even with the camera installed.
        DartExecutor.Reply documents = selectFile(List.of(MimeTypes.PDF));
        request = shadowActivity.getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(Host.await(documents).answered);
        assertNull(documents.value);
        assertEquals("No app was found to select the file", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionRequestCodesAreReusedOnceAnswered() {
        // Each pending request takes the lowest free code from 3501 upwards, and a code is freed
        // once its result is delivered.
        PermissionManager manager = new PermissionManager(activity);
        Boolean[] answers = new Boolean[2];
        manager.askForPermission(Manifest.permission.CAMERA, granted -> answers[0] = granted);
        assertEquals(3501, shadowActivity.getLastRequestedPermission().requestCode);
        manager.askForPermission(Manifest.permission.CAMERA, granted -> answers[1] = granted);
        assertEquals(3502, shadowActivity.getLastRequestedPermission().requestCode);

        // A code this manager did not issue, such as 3600, returns false, so another handler can
        // take it.
        assertFalse(manager.onRequestPermissionsResult(3600, new String[0], new int[0]));
        assertTrue(manager.onRequestPermissionsResult(3501, new String[0], new int[]{PackageManager.PERMISSION_GRANTED}));
        // An empty results array counts as a denial, so the second callback receives false.
        assertTrue(manager.onRequestPermissionsResult(3502, new String[0], new int[0]));
        assertEquals(true, answers[0]);
        assertEquals(false, answers[1]);
        // Both codes are free again, so the next request gets 3501.
        manager.askForPermission(Manifest.permission.CAMERA, granted -> { });
        assertEquals(3501, shadowActivity.getLastRequestedPermission().requestCode);
    }

    @Test
    public void openFileOffersTheTempFileToAViewer() throws Exception {
        Host.installApp(activity, "viewer", new IntentFilter(Intent.ACTION_VIEW, "application/pdf"));
        File file = new FileSystemDelegate(activity).createTemporaryWritableFileReference("payslip", "pdf").getFile();

        // openFile answers success at once and starts the viewer inside a chooser.
        DartExecutor.Reply reply = Host.call(activity, FILES, "openFile", Host.map("filePath", file.getPath()));
        assertTrue(reply.answered && reply.errorCode == null);
        Intent view = shadowActivity.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The file is offered as a content URI from the app's FileProvider under temp, with read
        // permission granted to the receiver, not as a file path.
        assertEquals(Uri.parse("content://sage.sagepeople.core.fileprovider/temp/" + file.getName()), view.getData());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // deleteTempFiles answers true and removes the temp folder itself, not only its files.
        assertEquals(true, Host.call(activity, FILES, "deleteTempFiles", null).value);
        assertFalse(file.getParentFile().exists());
    }

    @Test
    public void openFileErrors() throws Exception {
        // A path that cannot be read gives files_file_access_failed, and a missing filePath gives
        // files_bad_data.
        assertEquals("files_file_access_failed", Host.call(activity, FILES, "openFile", Host.map("filePath", "/nowhere/a.pdf")).errorCode);
        assertEquals("files_bad_data", Host.call(activity, FILES, "openFile", Host.map()).errorCode);

        // No app handles text files, so nothing is started and the toast names the extension.
        File file = new FileSystemDelegate(activity).createTemporaryWritableFileReference("notes", "txt").getFile();
        Host.call(activity, FILES, "openFile", Host.map("filePath", file.getPath()));
        assertNull(shadowActivity.getNextStartedActivity());
        assertEquals("No app was found to open the file (.txt)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tempFilesStayInTheTempFolder() throws Exception {
        FileSystemDelegate files = new FileSystemDelegate(activity);
        // Path parts in the name and extension are stripped, so the file stays directly in temp.
        // "../../escape" becomes a name starting with "escape", and "../pdf" gives ".pdf".
        File escaped = files.createTemporaryWritableFileReference("../../escape", "../pdf").getFile();
        // Canonical paths are compared, so ".." segments cannot hide a different folder.
        assertEquals(tempFile("").getCanonicalFile(), escaped.getParentFile().getCanonicalFile());
        assertTrue(escaped.getName().startsWith("escape") && escaped.getName().endsWith(".pdf"));

        // An empty name and a null extension give a 36-character UUID-shaped name, possibly
        // followed by digits, then ".tmp".
        File unnamed = files.createTemporaryWritableFileReference("", null).getFile();
        assertTrue(unnamed.getName().matches("[0-9a-f-]{36}\\d*\\.tmp"));

        // A two-character name still produces a file directly in temp with its extension.
        File twoCharacters = files.createTemporaryWritableFileReference("cv", "pdf").getFile();
        assertEquals(tempFile("").getCanonicalFile(), twoCharacters.getParentFile().getCanonicalFile());
        assertTrue(twoCharacters.getName().endsWith(".pdf"));
    }
}
