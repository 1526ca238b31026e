package dev.metro2033.launcher;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Shows one engine message box (EngineMessageBox) with the buttons of its Win32 type. */
public class EngineDialogActivity extends Activity {
    /** Win32 results, IDOK 1 to IDCONTINUE 11. */
    static final int OK = 1, CANCEL = 2, ABORT = 3, RETRY = 4, IGNORE = 5, YES = 6, NO = 7, TRY_AGAIN = 10, CONTINUE = 11;
    /** The results offered by each MessageBox type, flags & 0xF, in button order. */
    static final int[][] ANSWERS = {
            { OK }, { OK, CANCEL }, { ABORT, RETRY, IGNORE }, { YES, NO, CANCEL }, { YES, NO },
            { RETRY, CANCEL }, { CANCEL, TRY_AGAIN, CONTINUE },
    };
    private static final String[] LABELS = {
            null, "ОК", "Отмена", "Прервать", "Повторить", "Пропустить", "Да", "Нет", null, null,
            "Ещё раз", "Продолжить",
    };

    private long id;
    private int type;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        id = getIntent().getLongExtra("request", 0);
        EngineMessageBox.Request request = EngineMessageBox.get(id);
        if (request == null || request.result != -1) {
            finish();
            return;
        }
        EngineMessageBox.bind(id, this);
        setFinishOnTouchOutside(false);
        // Types past 6 are not Win32 types; they get a plain OK box.
        type = (request.flags & 0xF) < ANSWERS.length ? request.flags & 0xF : 0;
        int pad = Math.round(MetroStyle.dp(this, 16));
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(pad, pad, pad, pad / 2);
        TextView title = new TextView(this);
        title.setText(request.title);
        title.setTextSize(20);
        TextView message = new TextView(this);
        message.setText(request.message);
        message.setTextSize(16);
        message.setPadding(0, pad / 2, 0, pad / 2);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(message);
        LinearLayout row = new LinearLayout(this);
        row.setGravity(android.view.Gravity.END);
        box.addView(title);
        box.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        box.addView(row);
        for (int answer : ANSWERS[type]) {
            Button button = new Button(this);
            button.setText(LABELS[answer]);
            button.setOnClickListener(v -> answer(answer));
            row.addView(button);
        }
        decorate(box, title, message, row);
        setContentView(box, new ViewGroup.LayoutParams(-1, -2));
    }

    /** Gives the box its look; the plain box keeps the theme's. */
    void decorate(View box, TextView title, TextView message, ViewGroup buttons) {}

    private void answer(int result) {
        EngineMessageBox.complete(id, result);
        finish();
    }

    /** Back answers Cancel, or OK for a plain OK box. */
    @Override
    public void onBackPressed() {
        answer(type == 0 ? OK : CANCEL);
    }
}
