/*
 * Checks the duty status screen against the test backend. Each test signs a person in, opens the
 * screen from the dashboard and waits until both the status and post labels have text before
 * reading any label.
 */
package com.weldetra.app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Color;
import android.widget.TextView;

import org.junit.Test;

public class DutyStatusActivityTest extends AppTestBase {

    private static Activity loadedDutyStatus(String userId) throws Exception {
        Activity duty = openFromDashboard(userId, R.id.btnDutyStatus);
        // Waiting on both labels keeps the asserts from reading a half-filled screen; an empty
        // label means the answer has not been shown yet.
        waitFor(() -> !text(duty, R.id.txtDutyStatus).isEmpty() && !text(duty, R.id.txtDutyPost).isEmpty());
        return duty;
    }

    @Test
    public void onDutyWithAssignment() throws Exception {
        Activity duty = loadedDutyStatus("1");

        assertEquals("ON DUTY", text(duty, R.id.txtDutyStatus));
        // The on-duty label is also checked for its green text colour, given as exact RGB.
        assertEquals(Color.rgb(34, 150, 83), ((TextView) duty.findViewById(R.id.txtDutyStatus)).getCurrentTextColor());
        assertEquals("North Gate Post", text(duty, R.id.txtDutyPost));
        assertEquals("02:30 PM", text(duty, R.id.txtStartTime));
        assertEquals("10:00 PM", text(duty, R.id.txtEndTime));
    }

    @Test
    public void offDutyWithoutAssignment() throws Exception {
        Activity duty = loadedDutyStatus("2");

        // Person 2 has no assignment by default, so every field shows its placeholder.
        assertEquals("OFF DUTY", text(duty, R.id.txtDutyStatus));
        assertEquals("No duty assignment", text(duty, R.id.txtDutyPost));
        assertEquals("--:--", text(duty, R.id.txtStartTime));
        assertEquals("--:--", text(duty, R.id.txtEndTime));
    }

    @Test
    public void twelveHourTimesKeepTheirAfternoonMarker() throws Exception {
        // Gives person 2 an assignment before the screen opens; the end time written with one hour
        // digit comes back padded, 9:15 PM becoming 09:15 PM.
        backend.assign("2", "East Gate Post", "02:30 PM", "9:15 PM");
        Activity duty = loadedDutyStatus("2");

        assertEquals("02:30 PM", text(duty, R.id.txtStartTime));
        assertEquals("09:15 PM", text(duty, R.id.txtEndTime));
    }
}
