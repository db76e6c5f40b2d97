/*
 * Lets the user pick a date and time and returns it to the caller in "dd/MM/yyyy HH:mm" form. The
 * starting value comes from the intent extra "dateTime", which is either a string in that pattern
 * or one of three immediate markers that mean "now". The pickers are set through a short delayed
 * timer, with each view update posted back to its own thread. On OK, a choice no more than 20
 * minutes ahead is returned as "IMEDIATO" instead of the formatted string.
 */
package br.com.telletec.taxion.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.util.ClsUtil;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ActDateTimePicker extends Activity {

    private DatePicker dpDate;
    private TimePicker tpTime;
    private Button btnToday;
    private Button btnCancel;
    private Button btnOk;
    private String dateTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ClsUtil.removeBar(this);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
        ClsUtil.setLanguage();
        setContentView(R.layout.lyt_sus_date_time_picker);
        initializeObjects();
        loadListeners();
        restoreActivity(savedInstanceState);

    }

    private void initializeObjects() {
        try {

            dpDate = (DatePicker) findViewById(R.id.dpDate);
            tpTime = (TimePicker) findViewById(R.id.tpTime);
            btnToday = (Button) findViewById(R.id.btnToday);
            btnCancel = (Button) findViewById(R.id.btnCancel);
            btnOk = (Button) findViewById(R.id.btnOk);

        } catch (Exception err) {
        }
    }

    private void loadListeners() {
        try {


            btnToday.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setDateTime(Calendar.getInstance());
                }
            });

            btnCancel.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeActivity(false);
                }
            });

            btnOk.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeActivity(true);
                }
            });
        } catch (Exception err) {
            System.out.println("");
        }
    }

    /**
     * The intent is read only on a fresh start. On recreation the pickers are not reset from it.
     */
    private void restoreActivity(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            loadData();
        }
        loadDataView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void loadData() {
        Intent activityThatCalled = getIntent();
        dateTime = activityThatCalled.getExtras().getString("dateTime");
        Calendar cal = Calendar.getInstance();

        // Any of the three markers leaves cal at the current time. Any other value must parse with
        // the pattern.
        if (!dateTime.equals("IMEDIATO") && !dateTime.equals("IMMEDIATE") && !dateTime.equals("INMEDIATO")) {
            Date date = ClsUtil.convertStringToDateTime(dateTime, "dd/MM/yyyy HH:mm");
            cal.setTime(date);
        }
        setDateTime(cal);
    }

    private void loadDataView() {

        // The picker shows hours 0 to 23, which matches the HH field read back in getDateTime.
        tpTime.setIs24HourView(true);

    }

    private void closeActivity(boolean value) {

        if (value) {
            Date date = ClsUtil.convertStringToDateTime(getDateTime(), "dd/MM/yyyy HH:mm");
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // up to 20 minutes ahead counts as immediate
            long minutes = ((date.getTime() - System.currentTimeMillis()) / 1000) / 60;
            // Integer division truncates the result. A choice 20 min 59 s ahead gives 20 and
            // counts as immediate, while 21 minutes ahead returns the string. Past times give
            // negative values and also count as immediate.
            if (minutes > 20)
                bundle.putString("dateTime", getDateTime());
            else bundle.putString("dateTime", "IMEDIATO");

            intent.putExtras(bundle);
            setResult(Activity.RESULT_OK, intent);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }

    /**
     * The update runs once after 200 ms on the timer's background thread. Each picker change is
     * posted to the view so it runs on the UI thread, and the timer is cancelled after its single
     * run.
     */
    private void setDateTime(final Calendar cal) {

        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                dpDate.post(new Runnable() {
                    @Override
                    public void run() {
                        dpDate.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                    }
                });
                tpTime.post(new Runnable() {
                    @Override
                    public void run() {
                        tpTime.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
                        tpTime.setCurrentMinute(cal.get(Calendar.MINUTE));
                    }
                });
                timer.cancel();
            }
        }, 200);


    }

    /**
     * The DatePicker month is zero-based, hence the +1. The "00" format pads to two digits, so day
     * 5, month index 2, hour 9, minute 7 gives "05/03/<year> 09:07", which matches the parse
     * pattern in closeActivity. The time picker loses focus before being read so that a value
     * still being typed is committed.
     */
    private String getDateTime() {
        NumberFormat formatter = new DecimalFormat("00");
        tpTime.clearFocus();
        return formatter.format(dpDate.getDayOfMonth()) + "/"
                + formatter.format((dpDate.getMonth() + 1)) + "/"
                + String.valueOf(dpDate.getYear()) + " "
                + formatter.format(tpTime.getCurrentHour()) + ":"
                + formatter.format(tpTime.getCurrentMinute());
    }
}
