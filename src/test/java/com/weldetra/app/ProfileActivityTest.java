/*
 * Tests the profile screen: loading from the backend, the one button that both enters edit mode
 * and saves, the birthday date picker, checks before saving, and an unknown person. loadedProfile
 * treats a filled username field as the sign that loading finished. The session field reads the
 * same preferences file the app writes, so tests can check what a load or a save stored.
 */
package com.weldetra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.weldetra.app.session.SessionManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ProfileActivityTest extends AppTestBase {

    /**
     * The fourteen fields edit mode enables; username and status are checked separately as staying
     * locked.
     */
    private static final int[] EDITABLE = {R.id.etFullname, R.id.etAppointment, R.id.etPosition,
            R.id.etDesignation, R.id.etAddress, R.id.etBirthday, R.id.etAge, R.id.etMaritalStatus,
            R.id.etContactNumber, R.id.etEmergencyContact, R.id.etEmergencyContactNumber, R.id.etSex,
            R.id.etDateHired, R.id.etEmail};

    /**
     * Opens the app's session file by the same name, so it sees what the screens store.
     */
    private final SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());

    private static Activity loadedProfile(String userId) throws Exception {
        Activity profile = openFromDashboard(userId, R.id.btnProfile);
        waitFor(() -> !text(profile, R.id.etUsername).isEmpty());
        return profile;
    }

    @Test
    public void showsServerProfileAndPhoto() throws Exception {
        Activity profile = openFromDashboard("1", R.id.btnProfile);
        ImageView photo = profile.findViewById(R.id.imgProfile);
        // Waits until the photo view holds a 64-pixel-wide bitmap, so the image has been fetched
        // and decoded before the text fields are checked.
        waitFor(() -> ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 64);
        assertEquals("Juan Dela Cruz", text(profile, R.id.etFullname));
        assertEquals("jdelacruz", text(profile, R.id.etUsername));
        assertEquals("jdelacruz@mail.example", text(profile, R.id.etEmail));
        assertEquals("Active", text(profile, R.id.etStatus));
        // A load also stores the server's photo path in the session.
        assertEquals("jdelacruz.png", session.getPhotoPath());
    }

    @Test
    public void editProfileMakesTheFourteenFieldsEditable() throws Exception {
        Activity profile = loadedProfile("1");
        Button button = profile.findViewById(R.id.btnSaveProfile);
        assertEquals("EDIT PROFILE", button.getText().toString());
        assertFalse(profile.findViewById(R.id.etFullname).isEnabled());

        // The same button enters edit mode and saves; its label shows which it will do next.
        button.performClick();

        assertEquals("SAVE CHANGES", button.getText().toString());
        for (int id : EDITABLE) {
            assertTrue(profile.findViewById(id).isEnabled());
        }
        assertFalse(profile.findViewById(R.id.etUsername).isEnabled());
        assertFalse(profile.findViewById(R.id.etStatus).isEnabled());
    }

    @Test
    public void birthdayIsPickedFromDatePicker() throws Exception {
        Activity profile = loadedProfile("1");
        profile.findViewById(R.id.btnSaveProfile).performClick();

        profile.findViewById(R.id.etBirthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 2 is March and the field reads 1991-03-09.
        picker.updateDate(1991, 2, 9);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> text(profile, R.id.etBirthday).equals("1991-03-09"));
    }

    @Test
    public void saveSendsAllFieldsAndALaterOpenShowsThem() throws Exception {
        Activity profile = loadedProfile("1");
        profile.findViewById(R.id.btnSaveProfile).performClick();
        for (int id : EDITABLE) {
            ((EditText) profile.findViewById(id)).setText("new " + id);
        }

        profile.findViewById(R.id.btnSaveProfile).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Profile updated successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals("EDIT PROFILE", ((Button) profile.findViewById(R.id.btnSaveProfile)).getText().toString());
        // A save also updates the session's name and position, which the dashboard reads, but
        // leaves the photo path as it was.
        assertEquals("new " + R.id.etFullname, session.getFullname());
        assertEquals("new " + R.id.etPosition, session.getPosition());
        assertEquals("jdelacruz.png", session.getPhotoPath());

        // A fresh load must return every saved value, showing the save reached the backend.
        Activity reopened = loadedProfile("1");
        for (int id : EDITABLE) {
            assertEquals("new " + id, text(reopened, id));
        }
    }

    @Test
    public void emptyFullnameOrEmailIsRefusedAndNothingSent() throws Exception {
        Activity profile = loadedProfile("1");
        Button button = profile.findViewById(R.id.btnSaveProfile);
        EditText fullname = profile.findViewById(R.id.etFullname);
        EditText email = profile.findViewById(R.id.etEmail);
        button.performClick();

        // A single space is refused too, so blank text counts as empty.
        fullname.setText(" ");
        button.performClick();
        assertEquals("Full name is required.", fullname.getError().toString());

        fullname.setText("Juan Dela Cruz");
        email.setText("");
        button.performClick();
        assertEquals("Email is required.", email.getError().toString());

        // The label is unchanged and no toast appeared, so neither refused save left edit mode or
        // got an answer from the server.
        assertEquals("SAVE CHANGES", button.getText().toString());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusalShowsServerMessageAndKeepsSessionShown() throws Exception {
        // Person 9 is unknown to the backend. The load shows the server's message while the fields
        // keep the session's name and position.
        Activity profile = openFromDashboard("9", R.id.btnProfile);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("User not found.", ShadowToast.getTextOfLatestToast());
        assertEquals("Signed In Name", text(profile, R.id.etFullname));
        assertEquals("Signed In Position", text(profile, R.id.etPosition));
        // Reset so the wait below sees only the save's toast.
        ShadowToast.reset();
        // This click enters edit mode; the one after the email is typed saves.
        profile.findViewById(R.id.btnSaveProfile).performClick();
        ((EditText) profile.findViewById(R.id.etEmail)).setText("someone@mail.example");

        profile.findViewById(R.id.btnSaveProfile).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("User not found.", ShadowToast.getTextOfLatestToast());
        // A refused save stays in edit mode, so the changes can be sent again.
        assertEquals("SAVE CHANGES", ((Button) profile.findViewById(R.id.btnSaveProfile)).getText().toString());
    }
}
