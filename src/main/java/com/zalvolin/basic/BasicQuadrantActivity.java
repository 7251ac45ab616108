/*
 * Runs a small offline habit tracker that keeps all of its data in one private SharedPreferences
 * file. The main page lays out four priority quadrants under a week bar, and each quadrant lists
 * the habits with that priority label that are scheduled on the selected date. Tapping a habit
 * adds one check-in for that date, and a long press or a quadrant header opens the editor page
 * that creates or changes a habit. Both pages are rebuilt from code on each switch, and
 * currentPage, editingId and selectedDate are shared state that survives recreation through the
 * saved instance bundle. The activity finishes with one of two result codes when the user picks
 * the privacy policy or leaves this mode.
 */
package com.zalvolin.basic;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Builds every view in code and tracks which page is showing in currentPage, so that onCreate can
 * rebuild the same page after recreation.
 */
public final class BasicQuadrantActivity extends Activity {

    /**
     * Name of the preferences file that holds every habit and check-in; changing it leaves the
     * existing records unreachable.
     */
    private static final String DATA_PREF = "zalvolin_basic_quadrant_v1";

    private static final String CONFIG_PREF = "app_config";

    private static final String HABIT_IDS = "habit_ids";

    private static final String PRIVACY_CODE = "privacy_code";

    /**
     * Keys for the instance bundle written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_PAGE = "current_page";

    private static final String STATE_EDITING_ID = "editing_id";

    private static final String STATE_DATE = "selected_date";

    private static final int PAGE_QUADRANT = 0;

    private static final int PAGE_EDITOR = 1;

    private static final int PAGE_PRIVACY = 2;

    private static final int COLOR_MAIN = Color.rgb(85, 202, 155);

    private static final int COLOR_MAIN_DARK = Color.rgb(48, 161, 116);

    private static final int COLOR_BACKGROUND = Color.rgb(248, 248, 248);

    private static final int COLOR_TEXT = Color.rgb(0x33, 0x33, 0x33);

    private static final int COLOR_SECONDARY = Color.rgb(0x91, 0x91, 0x91);

    private static final int COLOR_ITEM = Color.rgb(0xF4, 0xF5, 0xF7);

    private static final int COLOR_RED = Color.rgb(0xEB, 0x4E, 0x4E);

    private static final int COLOR_DARK_TOP = Color.rgb(0x06, 0x0A, 0x2D);

    private static final int COLOR_DARK_BOTTOM = Color.rgb(0x1E, 0x0A, 0x4E);

    private static final int COLOR_DARK_FAINT = Color.argb(0x88, 0xFF, 0xFF, 0xFF);

    private static final int COLOR_QUADRANT = Color.argb(0x22, 0xFF, 0xFF, 0xFF);

    private static final int COLOR_DARK_TEXT = Color.WHITE;

    /**
     * Quadrant labels, stored verbatim as a habit's priority. Index 0 and 1 fill the top row, 2
     * and 3 the bottom row. PRIORITY_COLORS and PRIORITY_MARKS are parallel arrays and must keep
     * the same order and length. Renaming a label leaves stored habits that use the old text
     * matching no quadrant, so they are no longer shown.
     */
    private static final String[] PRIORITIES = new String[] {
            "重要不紧急",
            "重要且紧急",
            "紧急不重要",
            "不重要不紧急"
    };

    private static final int[] PRIORITY_COLORS = new int[] {
            Color.rgb(0x68, 0x7D, 0xC9),
            Color.rgb(0xE9, 0x2D, 0x2D),
            Color.rgb(0xE9, 0x6A, 0x2D),
            Color.rgb(0x57, 0xB5, 0x75)
    };

    private static final String[] PRIORITY_MARKS = new String[] {
            "◆",
            "!",
            "↑",
            "○"
    };

    /**
     * Category choices for the editor; the Habit default category is the last entry, so chooseOne
     * can find and pre-check it.
     */
    private static final String[] CATEGORIES = new String[] {
            "学习",
            "生活",
            "工作",
            "运动",
            "娱乐",
            "其他"
    };

    /**
     * Icon choices; entry 0 is the default both for new habits and for stored habits that have no
     * icon key.
     */
    private static final String[] ICONS = new String[] {
            "✓",
            "书",
            "早",
            "水",
            "跑",
            "练",
            "记",
            "想",
            "工",
            "心",
            "家",
            "星"
    };

    /**
     * Day labels starting from Sunday. Index i matches bit i of a repeat mask and
     * Calendar.DAY_OF_WEEK minus one, so the week bar, the editor toggles and Habit.appliesTo all
     * share one ordering.
     */
    private static final String[] WEEK_SHORT_NAMES = new String[] {
            "日",
            "一",
            "二",
            "三",
            "四",
            "五",
            "六"
    };

    /**
     * Date the main page shows, shared by the week bar, the date picker, check-ins and the saved
     * state; only its date part is used, through dateFormat.
     */
    private final Calendar selectedDate = Calendar.getInstance();

    /**
     * The yyyy-MM-dd text it produces is part of every check-in key, so changing the pattern
     * orphans existing counts.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

    private final SimpleDateFormat titleDateFormat = new SimpleDateFormat("M月d日", Locale.CHINA);

    /**
     * One habit list per quadrant, indexed like PRIORITIES; buildQuadrant replaces them on every
     * renderQuadrants, and refreshQuadrants refills them.
     */
    private final LinearLayout[] habitContainers = new LinearLayout[4];

    /**
     * Week bar cells and their date labels, filled by buildWeekBar and updated by refreshWeekBar.
     */
    private final LinearLayout[] weekCells = new LinearLayout[7];

    private final TextView[] weekDateTexts = new TextView[7];

    private SharedPreferences data;

    private TextView titleText;

    /**
     * Page that onCreate rebuilds after recreation; renderQuadrants and renderEditor set it
     * whenever they build their page.
     */
    private int currentPage = PAGE_QUADRANT;

    /**
     * Id of the habit open in the editor, or 0 for a new draft or the main page; it is saved so
     * the editor reopens on the same stored habit.
     */
    private long editingId;

    /**
     * Receives the value picked in chooseOne.
     */
    public interface ValueCallback {

        void onValue(String value);

    }

    /**
     * In-memory form of one stored habit. Its fields map one-to-one onto the habit:<id>:<field>
     * keys written by saveHabit, and id 0 marks a draft that has never been saved.
     */
    public static final class Habit {

        public long id;

        public String title = "";

        public String icon = ICONS[0];

        public String priority = PRIORITIES[0];

        /**
         * Default category; it must equal one of CATEGORIES for the chooser to pre-check it.
         */
        public String category = "其他";

        public String content = "";

        public int goalCount = 1;

        /**
         * Number of completed days shown as the target in the progress text; it does not affect
         * whether a day counts as complete.
         */
        public int targetDays = 14;

        /**
         * Seven-bit weekday set, with bit 0 for Sunday up to bit 6 for Saturday; 0x7F selects
         * every day. Mon to Fri would be bits 1 to 5, that is 0x3E.
         */
        public int repeatMask = 0x7F;

        private Habit() {
        }

        /**
         * Field-by-field copy, so the editor can change a draft without touching the habit it was
         * opened from.
         */
        public Habit copy() {
            Habit copy = new Habit();
            copy.id = id;
            copy.title = title;
            copy.icon = icon;
            copy.priority = priority;
            copy.category = category;
            copy.content = content;
            copy.goalCount = goalCount;
            copy.targetDays = targetDays;
            copy.repeatMask = repeatMask;
            return copy;
        }

        /**
         * Parses a yyyy-MM-dd date and checks its weekday bit. A Wednesday has DAY_OF_WEEK 4,
         * giving bit 1 << 3 = 8, so a mask of 0x3E returns true for it. A date that cannot be
         * parsed returns false, which hides the habit rather than failing the refresh.
         */
        public boolean appliesTo(String date) {
            try {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new SimpleDateFormat(
                        "yyyy-MM-dd", Locale.CHINA).parse(date));
                int bit = 1 << (calendar.get(Calendar.DAY_OF_WEEK) - 1);
                return (repeatMask & bit) != 0;
            } catch (Exception ignored) {
                return false;
            }
        }

        /**
         * Compares every stored field, id included, so isHabitSaved can tell whether what was read
         * back matches what was written.
         */
        public boolean sameConfiguration(Habit other) {
            return other != null
                    && id == other.id
                    && goalCount == other.goalCount
                    && targetDays == other.targetDays
                    && repeatMask == other.repeatMask
                    && same(title, other.title)
                    && same(icon, other.icon)
                    && same(priority, other.priority)
                    && same(category, other.category)
                    && same(content, other.content);
        }

        /**
         * Null-safe string equality: two nulls are equal, and null never equals a non-null string.
         */
        private static boolean same(String left, String right) {
            return left == null ? right == null : left.equals(right);
        }
    }

    /**
     * Per-habit totals computed on demand by calculateStats and never stored.
     */
    public static final class Stats {

        public int completedDays;

        private Stats() {
        }
    }

    /**
     * The theme is set before super.onCreate so that it applies to the window and to every view
     * built afterwards. The date, page and editing id are restored before renderCurrentPage draws
     * anything.
     */
    @Override
    public void onCreate(Bundle instanceState) {
        setTheme(android.R.style.Theme_Material_Light_NoActionBar);
        super.onCreate(instanceState);
        data = getSharedPreferences(DATA_PREF, MODE_PRIVATE);
        // A missing or unparseable saved date leaves selectedDate at the current time.
        if (instanceState != null) {
            String savedDate = instanceState.getString(STATE_DATE);
            if (savedDate != null) {
                try {
                    selectedDate.setTime(dateFormat.parse(savedDate));
                } catch (Exception ignored) {
                }
            }
            currentPage = instanceState.getInt(STATE_PAGE, PAGE_QUADRANT);
            editingId = instanceState.getLong(STATE_EDITING_ID, 0L);
        }
        renderCurrentPage();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(STATE_DATE, currentDate());
        outState.putInt(STATE_PAGE, currentPage);
        outState.putLong(STATE_EDITING_ID, editingId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        if (currentPage != PAGE_QUADRANT) {
            renderQuadrants();
            return;
        }
        super.onBackPressed();
    }

    private void renderCurrentPage() {
        // Dispatches on the restored page. For the editor, a missing stored habit yields null,
        // which opens a blank new-habit form, and an id of 0 reopens a new draft with default
        // fields.
        if (currentPage == PAGE_PRIVACY) {
            openPrivacyPolicy();
        } else if (currentPage == PAGE_EDITOR) {
            renderEditor(editingId == 0L ? null : loadHabit(editingId));
        } else {
            renderQuadrants();
        }
    }

    /**
     * Rebuilds the whole main page and resets the editor state, so a later recreation comes back
     * here. The habit lists are filled only after buildWeekBar and buildQuadrant have stored their
     * views in the shared arrays that refreshQuadrants reads.
     */
    private void renderQuadrants() {
        currentPage = PAGE_QUADRANT;
        editingId = 0L;
        // Main page uses dark system bars to match its dark gradient.
        configureWindow(true);

        LinearLayout content = linear(LinearLayout.VERTICAL);
        content.setPadding(dp(6), 0, dp(6), dp(6));
        content.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {COLOR_DARK_TOP, Color.rgb(0x13, 0x0A, 0x40), COLOR_DARK_BOTTOM}));

        LinearLayout header = linear(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(8), dp(5), dp(8), 0);
        titleText = text("四象限习惯", 19, COLOR_DARK_TEXT, true);
        titleText.setGravity(Gravity.CENTER_VERTICAL);
        titleText.setOnClickListener(ignored -> chooseDate());
        header.addView(titleText, weightParams(0, dp(50), 1));

        TextView mode = text("基础功能", 11, COLOR_MAIN_DARK, true);
        mode.setGravity(Gravity.CENTER);
        mode.setPadding(dp(10), dp(5), dp(10), dp(5));
        mode.setBackground(rounded(Color.WHITE, 0, 0, 14));
        mode.setContentDescription("基础功能模式设置");
        mode.setOnClickListener(ignored -> showModeDialog());
        header.addView(mode, wrapParams());
        content.addView(header, matchWrap());
        content.addView(buildWeekBar(), matchWrap());

        LinearLayout top = linear(LinearLayout.HORIZONTAL);
        // Each quadrant has weight 1 inside a row that also has weight 1, so the four panels split
        // the space between the week bar and the action buttons equally.
        top.addView(buildQuadrant(0));
        top.addView(buildQuadrant(1));
        content.addView(top, weightParams(MATCH_PARENT, 0, 1));

        LinearLayout bottom = linear(LinearLayout.HORIZONTAL);
        bottom.addView(buildQuadrant(2));
        bottom.addView(buildQuadrant(3));
        content.addView(bottom, weightParams(MATCH_PARENT, 0, 1));

        LinearLayout actions = linear(LinearLayout.HORIZONTAL);
        TextView privacy = action("查看隐私政策", COLOR_MAIN);
        privacy.setOnClickListener(ignored -> openPrivacyPolicy());
        LinearLayout.LayoutParams left = weightParams(0, dp(44), 1);
        left.rightMargin = dp(3);
        actions.addView(privacy, left);

        TextView exit = action("退出基础功能模式", COLOR_RED);
        exit.setOnClickListener(ignored -> confirmOpenFullVersion());
        LinearLayout.LayoutParams right = weightParams(0, dp(44), 1);
        right.leftMargin = dp(3);
        actions.addView(exit, right);
        LinearLayout.LayoutParams actionParams = matchWrap();
        actionParams.topMargin = dp(6);
        content.addView(actions, actionParams);

        setContentView(content);
        // Fills the lists, the title date and the week bar for selectedDate; it needs titleText
        // and the containers built above.
        refreshQuadrants();
    }

    /**
     * Builds seven day cells between previous-week and next-week arrows. The cells get their dates
     * and tags later in refreshWeekBar, because they change on every refresh while the views stay
     * the same.
     */
    private View buildWeekBar() {
        LinearLayout bar = linear(LinearLayout.HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView previous = text("‹", 30, COLOR_DARK_FAINT, false);
        previous.setGravity(Gravity.CENTER);
        previous.setContentDescription("上一周");
        // Moving by seven days keeps the weekday and shifts the bar to the neighbouring week.
        previous.setOnClickListener(ignored -> moveDate(-7));
        bar.addView(previous, new LinearLayout.LayoutParams(dp(30), dp(54)));

        for (int i = 0; i < WEEK_SHORT_NAMES.length; i++) {
            LinearLayout cell = linear(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            TextView week = text(WEEK_SHORT_NAMES[i], 12, COLOR_DARK_FAINT, false);
            week.setGravity(Gravity.CENTER);
            TextView date = text("", 14, COLOR_DARK_FAINT, true);
            date.setGravity(Gravity.CENTER);
            cell.addView(week, new LinearLayout.LayoutParams(dp(30), dp(22)));
            cell.addView(date, new LinearLayout.LayoutParams(dp(30), dp(30)));
            // A tap jumps to the millisecond time that refreshWeekBar put in the tag. Until the
            // first refresh the tag is null, and the instanceof check ignores the tap.
            cell.setOnClickListener(view -> {
                Object tag = view.getTag();
                if (tag instanceof Long) {
                    selectedDate.setTimeInMillis((Long) tag);
                    refreshQuadrants();
                }
            });
            weekCells[i] = cell;
            weekDateTexts[i] = date;
            bar.addView(cell, weightParams(0, dp(54), 1));
        }

        TextView next = text("›", 30, COLOR_DARK_FAINT, false);
        next.setGravity(Gravity.CENTER);
        next.setContentDescription("下一周");
        next.setOnClickListener(ignored -> moveDate(7));
        bar.addView(next, new LinearLayout.LayoutParams(dp(30), dp(54)));
        return bar;
    }

    /**
     * Builds one quadrant panel: a header that opens a new habit with this priority, a colour
     * rule, and a scrolling list that it registers in habitContainers so refreshQuadrants can fill
     * it.
     */
    private View buildQuadrant(int priorityIndex) {
        LinearLayout panel = linear(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(
                0, MATCH_PARENT, 1);
        panelParams.setMargins(dp(4), dp(4), dp(4), dp(4));
        panel.setLayoutParams(panelParams);
        panel.setPadding(dp(8), dp(8), dp(8), dp(8));
        panel.setBackground(rounded(COLOR_QUADRANT, 0, 0, 8));

        LinearLayout head = linear(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView mark = text(PRIORITY_MARKS[priorityIndex], 17, Color.WHITE, true);
        mark.setGravity(Gravity.CENTER);
        mark.setBackground(circle(PRIORITY_COLORS[priorityIndex]));
        head.addView(mark, new LinearLayout.LayoutParams(dp(30), dp(30)));

        TextView title = text(PRIORITIES[priorityIndex] + "  ＋", 13, Color.WHITE, true);
        title.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        title.setPadding(dp(4), 0, dp(2), 0);
        head.addView(title, weightParams(0, dp(32), 1));
        head.setOnClickListener(ignored ->
                renderEditor(newHabit(PRIORITIES[priorityIndex])));
        panel.addView(head, matchWrap());

        View rule = new View(this);
        rule.setBackgroundColor(PRIORITY_COLORS[priorityIndex]);
        LinearLayout.LayoutParams ruleParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(3));
        ruleParams.setMargins(0, dp(1), 0, 0);
        panel.addView(rule, ruleParams);

        ScrollView scroller = new ScrollView(this);
        scroller.setFillViewport(true);
        LinearLayout habits = linear(LinearLayout.VERTICAL);
        habitContainers[priorityIndex] = habits;
        // A tap on the list area, outside any row, also starts a new habit in this quadrant.
        habits.setOnClickListener(ignored ->
                renderEditor(newHabit(PRIORITIES[priorityIndex])));
        scroller.addView(habits, matchWrap());
        panel.addView(scroller, weightParams(MATCH_PARENT, 0, 1));
        return panel;
    }

    /**
     * Reloads every habit from storage on each call and redraws all four lists for the selected
     * date. Any change to selectedDate or to stored counts is followed by a call here, which keeps
     * the lists and the week bar in step with storage.
     */
    private void refreshQuadrants() {
        String date = currentDate();
        titleText.setText("四象限习惯  " + titleDateFormat.format(selectedDate.getTime()));
        refreshWeekBar();
        List<Habit> habits = loadHabits();
        // Sorts by id without subtraction, so large millisecond ids cannot overflow. Because ids
        // come from nextHabitId, older habits are listed first.
        Collections.sort(habits, new Comparator<Habit>() {
            @Override
            public int compare(Habit first, Habit second) {
                return first.id < second.id ? -1 : (first.id == second.id ? 0 : 1);
            }
        });

        for (int priorityIndex = 0; priorityIndex < habitContainers.length; priorityIndex++) {
            LinearLayout container = habitContainers[priorityIndex];
            container.removeAllViews();
            int visibleCount = 0;
            for (Habit habit : habits) {
                // A habit shows only in the quadrant whose label matches its priority exactly, and
                // only on days its repeat mask includes.
                if (!PRIORITIES[priorityIndex].equals(habit.priority)
                        || !habit.appliesTo(date)) {
                    continue;
                }
                container.addView(buildHabitView(habit, date), matchWrap());
                visibleCount++;
            }
            // An empty quadrant gets a placeholder that opens a new habit with that quadrant's
            // priority.
            if (visibleCount == 0) {
                TextView empty = text("点击添加习惯", 12, COLOR_DARK_FAINT, false);
                empty.setGravity(Gravity.CENTER);
                empty.setPadding(dp(4), dp(24), dp(4), dp(24));
                String priority = PRIORITIES[priorityIndex];
                empty.setOnClickListener(ignored ->
                        renderEditor(newHabit(priority)));
                container.addView(empty, matchWrap());
            }
        }
    }

    /**
     * Starts from the Sunday of the selected week: on a Wednesday DAY_OF_WEEK is 4, so the date
     * moves by 1 - 4 = -3 days. Each cell then advances one day.
     */
    private void refreshWeekBar() {
        Calendar first = (Calendar) selectedDate.clone();
        first.add(Calendar.DAY_OF_MONTH, 1 - first.get(Calendar.DAY_OF_WEEK));
        String selected = currentDate();
        String today = dateFormat.format(Calendar.getInstance().getTime());

        for (int i = 0; i < weekCells.length; i++) {
            String value = dateFormat.format(first.getTime());
            boolean active = selected.equals(value);
            // The tag carries the cell's day with selectedDate's time of day; the tap handler
            // reads it back.
            weekCells[i].setTag(first.getTimeInMillis());
            // Today's cell shows a fixed mark instead of the day number, and the selected cell is
            // highlighted with a filled circle.
            weekDateTexts[i].setText(today.equals(value)
                    ? "今"
                    : String.valueOf(first.get(Calendar.DAY_OF_MONTH)));
            weekDateTexts[i].setTextColor(active ? Color.WHITE : COLOR_DARK_FAINT);
            weekDateTexts[i].setBackground(active
                    ? circle(Color.rgb(0x0F, 0x2E, 0x5F))
                    : null);
            first.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    private void moveDate(int offset) {
        selectedDate.add(Calendar.DAY_OF_MONTH, offset);
        refreshQuadrants();
    }

    private void chooseDate() {
        // DatePickerDialog months are zero-based like Calendar.MONTH, so the values pass straight
        // through both ways.
        new DatePickerDialog(this, (view, year, month, day) -> {
            selectedDate.set(year, month, day);
            refreshQuadrants();
        }, selectedDate.get(Calendar.YEAR),
                selectedDate.get(Calendar.MONTH),
                selectedDate.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Builds one habit row. It reads today's count and the all-time stats, so every refresh costs
     * one full preferences scan per visible habit through calculateStats. With goal 3, count 2, 5
     * completed days and a 14-day target, the detail line reads 2/3 and 5/14.
     */
    private View buildHabitView(Habit habit, String date) {
        int count = getCount(habit.id, date);
        // A day counts as done once its count reaches the goal, and the title is then struck
        // through and dimmed.
        boolean completed = count >= habit.goalCount;
        Stats stats = calculateStats(habit);
        LinearLayout row = linear(LinearLayout.VERTICAL);
        row.setPadding(dp(5), dp(8), dp(5), dp(5));
        LinearLayout.LayoutParams rowParams = matchWrap();
        rowParams.setMargins(0, dp(2), 0, dp(2));
        row.setLayoutParams(rowParams);

        LinearLayout firstLine = linear(LinearLayout.HORIZONTAL);
        firstLine.setGravity(Gravity.CENTER_VERTICAL);
        TextView icon = text(habit.icon, 12, Color.WHITE, true);
        icon.setGravity(Gravity.CENTER);
        icon.setBackground(circle(priorityColor(habit.priority)));
        firstLine.addView(icon, new LinearLayout.LayoutParams(dp(24), dp(24)));

        TextView title = text(habit.title, 13,
                completed ? COLOR_DARK_FAINT : COLOR_DARK_TEXT, true);
        title.setSingleLine(true);
        title.setPadding(dp(6), 0, 0, 0);
        if (completed) {
            title.setPaintFlags(title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        firstLine.addView(title, weightParams(0, WRAP_CONTENT, 1));
        row.addView(firstLine, matchWrap());

        String detail = "今日 " + count + "/" + habit.goalCount
                + "  ·  " + stats.completedDays + "/"
                + habit.targetDays + "天";
        TextView progress = text(detail, 10, COLOR_DARK_FAINT, false);
        progress.setPadding(dp(30), dp(3), 0, 0);
        progress.setSingleLine(true);
        row.addView(progress, matchWrap());
        row.setContentDescription(habit.title + "，" + detail);
        // The row captures the date it was built for, so a check-in always goes to the date shown,
        // even if selectedDate changes before the tap is handled.
        row.setOnClickListener(ignored -> checkIn(habit, date));
        row.setOnLongClickListener(ignored -> {
            showHabitActions(habit);
            return true;
        });
        return row;
    }

    /**
     * Scans every stored key for this habit's count entries and counts those at or above the
     * current goal. The trailing colon keeps id 12 from matching the keys of id 123. Because it
     * uses today's goal, changing the goal reclassifies past days: with goal 2, counts of 1, 2 and
     * 3 give 2 days.
     */
    private Stats calculateStats(Habit habit) {
        Stats stats = new Stats();
        String prefix = "count:" + habit.id + ":";
        for (Map.Entry<String, ?> entry : data.getAll().entrySet()) {
            if (entry.getKey().startsWith(prefix)
                    && entry.getValue() instanceof Integer
                    && (Integer) entry.getValue() >= habit.goalCount) {
                stats.completedDays++;
            }
        }
        return stats;
    }

    /**
     * Adds one check-in for the date. Once the goal is met, it offers to keep counting past the
     * goal or to reset the day to 0, which removes the count key.
     */
    private void checkIn(Habit habit, String date) {
        int current = getCount(habit.id, date);
        if (current >= habit.goalCount) {
            new AlertDialog.Builder(this)
                    .setTitle(habit.title + "：今日目标已完成")
                    .setItems(new String[] {
                            "继续打卡 +1",
                            "恢复为未打卡"
                    }, (dialog, which) -> {
                        if (which == 0) {
                            // Uses the count read when the dialog was built, so the choice is
                            // applied relative to that value.
                            setCount(habit.id, date, current + 1);
                        } else {
                            setCount(habit.id, date, 0);
                        }
                        refreshQuadrants();
                    })
                    .setNegativeButton("取消", null)
                    .show();
            return;
        }

        // The count is written with a synchronous commit; on failure nothing is redrawn and the
        // user is asked to retry.
        if (!setCount(habit.id, date, current + 1)) {
            toast("保存失败，请重试");
            return;
        }
        // The message depends on the new count: with goal 3, going from 1 to 2 reports progress,
        // and going from 2 to 3 reports the goal as met.
        toast(current + 1 < habit.goalCount ? "打卡成功" : "今日目标已完成");
        refreshQuadrants();
    }

    /**
     * Long-press menu: choice 0 opens the editor on this habit, and any other choice asks to
     * delete it.
     */
    private void showHabitActions(Habit habit) {
        new AlertDialog.Builder(this)
                .setTitle(habit.title)
                .setItems(new String[] {
                        "编辑习惯",
                        "删除习惯"
                }, (dialog, which) -> {
                    if (which == 0) {
                        renderEditor(habit);
                    } else {
                        confirmDeleteHabit(habit);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Builds the editor for a new draft or an existing habit. Edits are held in a copy and in
     * one-element arrays until Save validates them and writes them with saveHabit. It then reads
     * them back through isHabitSaved before returning to the quadrants.
     */
    private void renderEditor(Habit source) {
        currentPage = PAGE_EDITOR;
        // A source with id 0, such as one made by newHabit, is still a new habit, so editingId
        // stays 0.
        editingId = source == null || source.id == 0L ? 0L : source.id;
        configureWindow(false);

        boolean editing = source != null && source.id != 0L;
        Habit draft = source == null ? new Habit() : source.copy();
        // One-element arrays act as mutable holders that the click lambdas below can change, since
        // the lambdas can capture only effectively final locals.
        String[] selectedIcon = new String[] {draft.icon};
        String[] selectedPriority = new String[] {draft.priority};
        String[] selectedCategory = new String[] {draft.category};
        int[] repeatMask = new int[] {draft.repeatMask};

        LinearLayout root = linear(LinearLayout.VERTICAL);
        root.setBackgroundColor(COLOR_BACKGROUND);

        root.addView(createLightHeader(editing ? "编辑习惯" : "创建习惯"), matchWrap());

        ScrollView scroller = new ScrollView(this);
        LinearLayout content = linear(LinearLayout.VERTICAL);
        content.setPadding(dp(15), dp(14), dp(15), dp(30));

        LinearLayout nameRow = editorCard();
        TextView preview = text(selectedIcon[0], 22, Color.WHITE, true);
        preview.setGravity(Gravity.CENTER);
        preview.setBackground(circle(COLOR_MAIN));
        nameRow.addView(preview, new LinearLayout.LayoutParams(dp(58), dp(58)));

        EditText title = input("请输入习惯名称", InputType.TYPE_CLASS_TEXT, 24);
        title.setText(draft.title);
        title.setSingleLine(true);
        LinearLayout.LayoutParams titleParams = weightParams(0, dp(56), 1);
        titleParams.leftMargin = dp(12);
        nameRow.addView(title, titleParams);
        content.addView(nameRow);

        LinearLayout iconSection = editorSection("选择图标");
        HorizontalScrollView iconScroller = new HorizontalScrollView(this);
        iconScroller.setHorizontalScrollBarEnabled(false);
        LinearLayout iconRow = linear(LinearLayout.HORIZONTAL);
        iconRow.setPadding(0, dp(12), 0, 0);
        for (String icon : ICONS) {
            TextView item = text(icon, 17, COLOR_TEXT, true);
            item.setGravity(Gravity.CENTER);
            item.setTag(icon);
            // The selected icon is outlined; a tap updates the preview and restyles every icon,
            // with the tag as the value to compare.
            updateIconChoice(item, icon.equals(selectedIcon[0]));
            item.setOnClickListener(view -> {
                selectedIcon[0] = String.valueOf(view.getTag());
                preview.setText(selectedIcon[0]);
                for (int i = 0; i < iconRow.getChildCount(); i++) {
                    View child = iconRow.getChildAt(i);
                    updateIconChoice(child, selectedIcon[0].equals(child.getTag()));
                }
            });
            LinearLayout.LayoutParams iconParams =
                    new LinearLayout.LayoutParams(dp(52), dp(52));
            iconParams.rightMargin = dp(8);
            iconRow.addView(item, iconParams);
        }
        iconScroller.addView(iconRow, wrapParams());
        iconSection.addView(iconScroller, matchWrap());
        content.addView(iconSection);

        LinearLayout goalSection = editorSection("习惯目标");
        TextView info = text("基础模式仅提供普通次数打卡", 12, COLOR_SECONDARY, false);
        info.setPadding(0, dp(6), 0, dp(10));
        goalSection.addView(info, matchWrap());

        // The input length limits of 2 and 3 digits match the 1-99 and 1-999 ranges checked on
        // save.
        EditText goal = numberInput(draft.goalCount, 2);
        goalSection.addView(fieldRow("设置单日目标次数", "次", goal), matchWrap());

        EditText days = numberInput(draft.targetDays, 3);
        goalSection.addView(fieldRow("设置目标打卡天数", "天", days), matchWrap());
        content.addView(goalSection);

        LinearLayout classificationSection = editorSection("习惯象限");
        TextView priority = selector("象限：" + selectedPriority[0]);
        priority.setOnClickListener(ignored ->
                chooseOne("选择象限", PRIORITIES, selectedPriority[0], value -> {
                    selectedPriority[0] = value;
                    priority.setText("象限：" + value);
                }));
        classificationSection.addView(priority, selectorParams());

        TextView category = selector("分类：" + selectedCategory[0]);
        category.setOnClickListener(ignored ->
                chooseOne("选择分类", CATEGORIES, selectedCategory[0], value -> {
                    selectedCategory[0] = value;
                    category.setText("分类：" + value);
                }));
        classificationSection.addView(category, selectorParams());
        content.addView(classificationSection);

        LinearLayout frequencySection = editorSection("习惯频率（周重复）");
        LinearLayout week = linear(LinearLayout.HORIZONTAL);
        week.setPadding(0, dp(12), 0, 0);
        for (int i = 0; i < WEEK_SHORT_NAMES.length; i++) {
            // Bit i toggles the weekday at WEEK_SHORT_NAMES[i], using the same layout that
            // Habit.appliesTo reads.
            final int bit = 1 << i;
            TextView day = text(WEEK_SHORT_NAMES[i], 14, COLOR_TEXT, true);
            day.setGravity(Gravity.CENTER);
            updateWeekChoice(day, (repeatMask[0] & bit) != 0);
            day.setOnClickListener(view -> {
                repeatMask[0] ^= bit;
                updateWeekChoice(view, (repeatMask[0] & bit) != 0);
            });
            LinearLayout.LayoutParams dayParams = weightParams(0, dp(40), 1);
            if (i > 0) {
                dayParams.leftMargin = dp(5);
            }
            week.addView(day, dayParams);
        }
        frequencySection.addView(week, matchWrap());
        content.addView(frequencySection);

        LinearLayout phraseSection = editorSection("激励语句");
        EditText phrase = input("例如：每天进步一点点", InputType.TYPE_CLASS_TEXT, 80);
        phrase.setText(draft.content);
        phrase.setGravity(Gravity.TOP);
        phraseSection.addView(phrase, matchHeight(dp(86)));
        content.addView(phraseSection);

        TextView save = action("保存习惯", COLOR_MAIN);
        save.setOnClickListener(ignored -> {
            // Empty or unparseable numbers become 0 through positiveInt, so they fail the range
            // checks below, which run in order and stop at the first failure.
            String name = title.getText().toString().trim();
            int goalCount = positiveInt(goal.getText().toString());
            int dayCount = positiveInt(days.getText().toString());
            if (TextUtils.isEmpty(name)) {
                toast("请输入习惯名称");
                title.requestFocus();
                return;
            }
            if (goalCount < 1 || goalCount > 99) {
                toast("单日目标次数请输入 1-99");
                return;
            }
            if (dayCount < 1 || dayCount > 999) {
                toast("目标天数请输入 1-999");
                return;
            }
            // An empty mask would hide the habit on every day, so at least one weekday is
            // required.
            if (repeatMask[0] == 0) {
                toast("请至少选择一个计划日");
                return;
            }

            // A new id is assigned only on the first save; an edit keeps its id, so saveHabit
            // overwrites the same keys.
            if (draft.id == 0L) {
                draft.id = nextHabitId();
            }
            draft.title = name;
            draft.icon = selectedIcon[0];
            draft.priority = selectedPriority[0];
            draft.category = selectedCategory[0];
            draft.goalCount = goalCount;
            draft.targetDays = dayCount;
            draft.repeatMask = repeatMask[0];
            draft.content = phrase.getText().toString().trim();

            // A successful commit is not enough on its own: the habit is read back and compared
            // field by field before success is reported.
            if (!saveHabit(draft) || !isHabitSaved(draft)) {
                toast("保存失败，请重试");
                return;
            }
            toast(editing ? "保存成功" : "创建成功");
            renderQuadrants();
        });
        LinearLayout.LayoutParams saveParams = matchHeight(dp(54));
        saveParams.topMargin = dp(4);
        content.addView(save, saveParams);

        if (editing) {
            TextView delete = action("删除习惯", COLOR_RED);
            // Deleting uses the habit the editor was opened with, whose id is non-zero whenever
            // this button exists.
            delete.setOnClickListener(ignored -> confirmDeleteHabit(source));
            LinearLayout.LayoutParams deleteParams = matchHeight(dp(54));
            deleteParams.topMargin = dp(10);
            content.addView(delete, deleteParams);
        }

        scroller.addView(content, matchWrap());
        root.addView(scroller, weightParams(MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    /**
     * Finishes with result code 1, which is distinct from the RESULT_OK that openFullVersion
     * returns.
     */
    private void openPrivacyPolicy() {
        setResult(1);
        finish();
    }

    /**
     * Item 0 opens the privacy policy; item 1 goes to the confirmation before leaving this mode.
     */
    private void showModeDialog() {
        new AlertDialog.Builder(this)
                .setTitle("基础功能模式：数据仅保存在本机，不联网、不申请权限。")
                .setItems(new String[]{
                        "查看隐私政策",
                        "退出基础功能模式，开启完整版程序"
                }, (dialog, which) -> {
                    if (which == 0) openPrivacyPolicy();
                    else confirmOpenFullVersion();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Deletion runs only after the positive button; on success the main page is rebuilt, and on
     * failure the page is left as it is.
     */
    private void confirmDeleteHabit(Habit habit) {
        new AlertDialog.Builder(this)
                .setTitle("删除习惯")
                .setMessage("习惯和对应打卡记录都会被删除，确认继续吗？")
                .setPositiveButton("删除", (dialog, which) -> {
                    if (!deleteHabit(habit.id)) {
                        toast("删除失败，请重试");
                        return;
                    }
                    toast("已删除");
                    renderQuadrants();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Leaving this mode always goes through this confirmation before openFullVersion finishes the
     * activity.
     */
    private void confirmOpenFullVersion() {
        new AlertDialog.Builder(this)
                .setTitle("开启完整版程序")
                .setMessage("完整版需要重新阅读并选择是否同意隐私政策，是否继续？")
                .setPositiveButton("继续", (dialog, which) -> openFullVersion())
                .setNegativeButton("取消", null)
                .show();
    }

    private void openFullVersion() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Writes the id set and all fields in one editor and commits synchronously, so the id list and
     * the field keys are stored together in a single call whose result is returned.
     */
    private boolean saveHabit(Habit habit) {
        // habitIds returns a copy, so adding to it does not change the set held by the preferences
        // object.
        Set<String> ids = habitIds();
        ids.add(String.valueOf(habit.id));
        return data.edit()
                .putStringSet(HABIT_IDS, ids)
                .putString(key(habit.id, "title"), habit.title)
                .putString(key(habit.id, "icon"), habit.icon)
                .putString(key(habit.id, "priority"), habit.priority)
                .putString(key(habit.id, "category"), habit.category)
                .putString(key(habit.id, "content"), habit.content)
                .putInt(key(habit.id, "goal"), habit.goalCount)
                .putInt(key(habit.id, "days"), habit.targetDays)
                .putInt(key(habit.id, "repeat"), habit.repeatMask)
                .commit();
    }

    /**
     * Succeeds only if the habit reloads, its id is listed, and every field matches. loadHabit
     * clamps goal and days to at least 1, which the editor's range checks already guarantee.
     */
    private boolean isHabitSaved(Habit habit) {
        Habit saved = loadHabit(habit.id);
        return saved != null
                && habitIds().contains(String.valueOf(habit.id))
                && habit.sameConfiguration(saved);
    }

    /**
     * Removes the id from the list and every habit field and count key for it in a single commit.
     */
    private boolean deleteHabit(long id) {
        Set<String> ids = habitIds();
        ids.remove(String.valueOf(id));
        SharedPreferences.Editor editor = data.edit()
                .putStringSet(HABIT_IDS, ids);
        // Both prefixes end in a colon so that deleting id 12 leaves keys of id 123 alone.
        String prefix = "habit:" + id + ":";
        String countPrefix = "count:" + id + ":";
        for (Map.Entry<String, ?> entry : data.getAll().entrySet()) {
            if (entry.getKey().startsWith(prefix) || entry.getKey().startsWith(countPrefix)) {
                editor.remove(entry.getKey());
            }
        }
        return editor.commit();
    }

    /**
     * The order follows the stored set and is not defined; refreshQuadrants sorts the result.
     */
    private List<Habit> loadHabits() {
        List<Habit> habits = new ArrayList<>();
        for (String value : habitIds()) {
            // Ids that fail to parse as a long, and ids whose title or priority is missing, are
            // skipped without stopping the load.
            try {
                Habit habit = loadHabit(Long.parseLong(value));
                if (habit != null) {
                    habits.add(habit);
                }
            } catch (Exception ignored) {
            }
        }
        return habits;
    }

    /**
     * Returns null unless both title and priority are stored and non-empty; every other field
     * falls back to the Habit defaults.
     */
    private Habit loadHabit(long id) {
        String title = data.getString(key(id, "title"), "");
        String priority = data.getString(key(id, "priority"), "");
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(priority)) {
            return null;
        }

        Habit habit = new Habit();
        habit.id = id;
        habit.title = title;
        habit.icon = safe(data.getString(key(id, "icon"), ICONS[0]), ICONS[0]);
        habit.priority = priority;
        habit.category = safe(data.getString(key(id, "category"), "其他"), "其他");
        habit.content = safe(data.getString(key(id, "content"), ""), "");
        // Goal and days are raised to at least 1, so a stored 0 or a negative value cannot mark
        // every day complete or show a zero target.
        habit.goalCount = Math.max(1, data.getInt(key(id, "goal"), 1));
        habit.targetDays = Math.max(1, data.getInt(key(id, "days"), 14));
        habit.repeatMask = data.getInt(key(id, "repeat"), 0x7F);
        return habit;
    }

    /**
     * Negative stored counts read as 0.
     */
    private int getCount(long habitId, String date) {
        return Math.max(0, data.getInt(countKey(habitId, date), 0));
    }

    /**
     * A count of 0 or less removes the key instead of storing it, so only days with check-ins keep
     * an entry for calculateStats and deleteHabit to scan.
     */
    private boolean setCount(long habitId, String date, int count) {
        SharedPreferences.Editor editor = data.edit();
        if (count <= 0) {
            editor.remove(countKey(habitId, date));
        } else {
            editor.putInt(countKey(habitId, date), count);
        }
        return editor.commit();
    }

    /**
     * Returns a fresh mutable copy, since the set returned by getStringSet must not be modified in
     * place; with no stored set it returns an empty one.
     */
    private Set<String> habitIds() {
        Set<String> stored = data.getStringSet(HABIT_IDS, null);
        return stored == null ? new HashSet<>() : new HashSet<>(stored);
    }

    /**
     * Starts from the current time in milliseconds and steps up past any id already used: if 1000
     * and 1001 exist and the clock reads 1000, it returns 1002.
     */
    private long nextHabitId() {
        long id = System.currentTimeMillis();
        Set<String> ids = habitIds();
        while (ids.contains(String.valueOf(id))) {
            id++;
        }
        return id;
    }

    private String currentDate() {
        return dateFormat.format(selectedDate.getTime());
    }

    /**
     * Field keys have the form habit:<id>:<field>.
     */
    private String key(long id, String field) {
        return "habit:" + id + ":" + field;
    }

    /**
     * Count keys have the form count:<id>:<yyyy-MM-dd>, one per habit and day.
     */
    private String countKey(long id, String date) {
        return "count:" + id + ":" + date;
    }

    /**
     * Looks up the quadrant colour by label; an unknown priority gets the main colour instead.
     */
    private int priorityColor(String priority) {
        for (int i = 0; i < PRIORITIES.length; i++) {
            if (PRIORITIES[i].equals(priority)) {
                return PRIORITY_COLORS[i];
            }
        }
        return COLOR_MAIN;
    }

    /**
     * Presets only the quadrant; id stays 0, so the editor treats the result as new.
     */
    private Habit newHabit(String priority) {
        Habit habit = new Habit();
        habit.priority = priority;
        return habit;
    }

    /**
     * Sets bar colours for the page. On the light editor page the light-status-bar flag gives dark
     * icons over the green bar; clearing the flags on the dark page gives light icons.
     */
    private void configureWindow(boolean dark) {
        Window window = getWindow();
        window.setStatusBarColor(dark ? COLOR_DARK_TOP : COLOR_MAIN);
        window.setNavigationBarColor(dark ? COLOR_DARK_BOTTOM : Color.WHITE);
        View decor = window.getDecorView();
        int flags = dark ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decor.setSystemUiVisibility(flags);
    }

    /**
     * Green title bar whose back arrow returns to the quadrants, like the system back button.
     */
    private View createLightHeader(String title) {
        LinearLayout header = linear(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(8), dp(7), dp(14), dp(7));
        header.setBackgroundColor(COLOR_MAIN);

        TextView back = text("‹", 32, Color.WHITE, false);
        back.setGravity(Gravity.CENTER);
        back.setContentDescription("返回四象限");
        back.setOnClickListener(ignored -> renderQuadrants());
        header.addView(back, new LinearLayout.LayoutParams(dp(48), dp(50)));

        TextView text = text(title, 20, Color.WHITE, true);
        text.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(text, weightParams(0, dp(50), 1));
        return header;
    }

    /**
     * White rounded card with a bottom margin; its layout params are set here, so callers add it
     * without params.
     */
    private LinearLayout editorCard() {
        LinearLayout card = linear(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dp(16), dp(14), dp(16), dp(14));
        card.setBackground(rounded(Color.WHITE, 0, 0, 12));
        LinearLayout.LayoutParams params = matchWrap();
        params.bottomMargin = dp(12);
        card.setLayoutParams(params);
        card.setElevation(dp(1));
        return card;
    }

    /**
     * Titled white card that later children are appended to below the title.
     */
    private LinearLayout editorSection(String title) {
        LinearLayout section = linear(LinearLayout.VERTICAL);
        section.setPadding(dp(16), dp(14), dp(16), dp(14));
        section.setBackground(rounded(Color.WHITE, 0, 0, 12));
        section.addView(text(title, 16, COLOR_TEXT, true), matchWrap());
        LinearLayout.LayoutParams params = matchWrap();
        params.bottomMargin = dp(12);
        section.setLayoutParams(params);
        section.setElevation(dp(1));
        return section;
    }

    /**
     * Label, number field and unit in one row; the label takes the free width.
     */
    private View fieldRow(String label, String suffix, EditText input) {
        LinearLayout row = linear(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(12), dp(7), dp(12), dp(7));
        row.setBackground(rounded(COLOR_ITEM, 0, 0, 9));
        row.addView(text(label, 14, COLOR_TEXT, false), weightParams(0, WRAP_CONTENT, 1));
        row.addView(input, new LinearLayout.LayoutParams(dp(72), dp(48)));
        TextView unit = text(suffix, 12, COLOR_SECONDARY, false);
        unit.setPadding(dp(5), 0, 0, 0);
        row.addView(unit, wrapParams());
        LinearLayout.LayoutParams params = matchWrap();
        params.bottomMargin = dp(8);
        row.setLayoutParams(params);
        return row;
    }

    private EditText input(String hint, int type, int maxLength) {
        EditText input = new EditText(this);
        input.setTextSize(15);
        input.setTextColor(COLOR_TEXT);
        input.setHintTextColor(COLOR_SECONDARY);
        input.setHint(hint);
        input.setInputType(type);
        // Replaces any existing filters with a single length limit.
        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
        input.setPadding(dp(12), dp(8), dp(12), dp(8));
        input.setBackground(rounded(COLOR_ITEM, 0, 0, 8));
        return input;
    }

    /**
     * Digits-only input pre-filled with the current value.
     */
    private EditText numberInput(int value, int maxLength) {
        EditText input = input("", InputType.TYPE_CLASS_NUMBER, maxLength);
        input.setText(String.valueOf(value));
        input.setGravity(Gravity.CENTER);
        input.setSingleLine(true);
        return input;
    }

    /**
     * Tappable row showing the current choice with a drop-down arrow at the end.
     */
    private TextView selector(String text) {
        TextView selector = text(text, 14, COLOR_TEXT, false);
        selector.setGravity(Gravity.CENTER_VERTICAL);
        selector.setPadding(dp(14), dp(12), dp(14), dp(12));
        selector.setCompoundDrawablesWithIntrinsicBounds(
                0, 0, android.R.drawable.arrow_down_float, 0);
        selector.setBackground(rounded(COLOR_ITEM, 0, 0, 8));
        return selector;
    }

    private LinearLayout.LayoutParams selectorParams() {
        LinearLayout.LayoutParams params = matchHeight(dp(50));
        params.topMargin = dp(10);
        return params;
    }

    /**
     * The selected state uses an outline and full opacity; unselected items are plain and partly
     * faded.
     */
    private void updateIconChoice(View view, boolean selected) {
        view.setBackground(rounded(
                selected ? Color.rgb(0xE2, 0xF8, 0xEF) : COLOR_ITEM,
                selected ? COLOR_MAIN : 0,
                selected ? 2 : 0,
                10));
        view.setAlpha(selected ? 1f : 0.72f);
    }

    /**
     * Only TextViews get the text colour change; any view gets the background.
     */
    private void updateWeekChoice(View view, boolean selected) {
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(selected ? Color.WHITE : COLOR_SECONDARY);
        }
        view.setBackground(rounded(selected ? COLOR_MAIN : COLOR_ITEM, 0, 0, 20));
    }

    /**
     * Pre-checks the entry equal to current, or entry 0 if none matches. Picking an item reports
     * it at once and closes the dialog, with no confirm step.
     */
    private void chooseOne(String title, String[] values, String current,
                           ValueCallback callback) {
        int checked = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(current)) {
                checked = i;
                break;
            }
        }
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setSingleChoiceItems(values, checked, (dialog, which) -> {
                    callback.onValue(values[which]);
                    dialog.dismiss();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Filled button-like label with a minimum height of 48 dp.
     */
    private TextView action(String text, int color) {
        TextView action = text(text, 15, Color.WHITE, true);
        action.setGravity(Gravity.CENTER);
        action.setMinHeight(dp(48));
        action.setBackground(rounded(color, 0, 0, 10));
        return action;
    }

    private LinearLayout linear(int orientation) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(orientation);
        return layout;
    }

    /**
     * A null value shows as empty text.
     */
    private TextView text(String value, int size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value == null ? "" : value);
        view.setTextSize(size);
        view.setTextColor(color);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        return view;
    }

    /**
     * Radius and stroke width are given in dp, and a stroke is drawn only when the width is above
     * 0.
     */
    private GradientDrawable rounded(int color, int strokeColor,
                                     int strokeWidth, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        if (strokeWidth > 0) {
            drawable.setStroke(dp(strokeWidth), strokeColor);
        }
        return drawable;
    }

    /**
     * Oval filled with one colour, used for icons and the selected day.
     */
    private GradientDrawable circle(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel: at density 2.75, dp(6) is 16.5, which
     * rounds to 17.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    }

    private LinearLayout.LayoutParams matchHeight(int height) {
        return new LinearLayout.LayoutParams(MATCH_PARENT, height);
    }

    /**
     * A size of 0 together with a weight shares the free space.
     */
    private LinearLayout.LayoutParams weightParams(int width, int height, float weight) {
        return new LinearLayout.LayoutParams(width, height, weight);
    }

    private LinearLayout.LayoutParams wrapParams() {
        return new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the parsed number, or 0 for empty or non-numeric text.
     */
    private static int positiveInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Replaces a null value with the fallback; an empty string is kept as is.
     */
    private static String safe(String value, String fallback) {
        return value == null ? fallback : value;
    }

}
