/*
 * Robolectric tests that start the activity through the manifest's launcher intent, then drive it
 * only through what is on screen: they find views by exact visible text, tap them, and check
 * toasts, each row's content description and the stored preferences. start() fills the controller
 * and activity fields that every lookup and key helper reads, so each test calls it first and
 * again to simulate a restart. Dialog helpers act on the latest AlertDialog. Stored state is read
 * under the keys habit_ids, habit:<id>:<field> and count:<id>:<yyyy-MM-dd>.
 */
package com.zalvolin.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Drives BasicQuadrantActivity as a person does, started through the manifest's launcher entry. */
@RunWith(RobolectricTestRunner.class)
public class BasicQuadrantActivityTest {

    /**
     * The array index is what quadrant(), create() and row() take; each quadrant header shows its
     * label followed by two spaces and "＋", which is how quadrant() finds the panel, independent
     * of screen position.
     */
    private static final String[] QUADRANTS = {"重要不紧急", "重要且紧急", "紧急不重要", "不重要不紧急"};

    /**
     * Replaced by every start(); kept so a test can call recreate() on the same activity.
     */
    private ActivityController<? extends Activity> controller;

    /**
     * All view lookups search this activity's window, so it must be reassigned after start() or
     * recreate().
     */
    private Activity activity;

    @Test
    public void startShowsTheQuadrantGrid() {
        // The title is the fixed prefix, two spaces and today's date in the form day(0) produces.
        start();
        assertNotNull(text("四象限习惯  " + day(0)));
        for (String label : new String[] {"‹", "日", "一", "二", "三", "四", "五", "六", "今", "›"}) {
            assertNotNull(label, text(label));
        }
        // With no habits stored, each quadrant's list holds only the placeholder as its first
        // child.
        for (int i = 0; i < 4; i++) {
            assertEquals("点击添加习惯", ((TextView) quadrant(i).getChildAt(0)).getText().toString());
        }
        assertNotNull(text("查看隐私政策"));
        assertNotNull(text("退出基础功能模式"));
    }

    @Test
    public void createHabitFromAQuadrantAndKeepItAcrossStarts() {
        start();
        // Three ways to open the editor for quadrant 1: the header row (parent of the header
        // text), the placeholder, and the list container itself; each must preset the quadrant,
        // and back() closes it again before the next try.
        for (int opener = 0; opener < 3; opener++) {
            View[] openers = {(View) text(QUADRANTS[1] + "  ＋").getParent(),
                    quadrant(1).getChildAt(0), quadrant(1)};
            openers[opener].performClick();
            assertNotNull(text("创建习惯"));
            assertNotNull(text("象限：重要且紧急"));
            back();
        }
        quadrant(1).getChildAt(0).performClick();
        fields().get(0).setText("跑步");
        // text() matches exact text only, so this taps the single-character icon choice, not the
        // "跑步" name field.
        text("跑").performClick();
        // Editor fields in tree order: name, daily goal count, target days, content.
        fields().get(1).setText("2");
        fields().get(2).setText("30");
        text("分类：其他").performClick();
        choose("运动");
        fields().get(3).setText("每天进步");
        text("保存习惯").performClick();

        assertEquals("创建成功", ShadowToast.getTextOfLatestToast());
        // Row description format: name, today's count/goal, then completed days/target days; 30
        // comes from the third field.
        assertEquals("跑步，今日 0/2  ·  0/30天", row(1, "跑步").getContentDescription());
        // Safe to take the first id here because exactly one habit exists.
        String id = id();
        assertEquals("跑", prefs().getString("habit:" + id + ":icon", null));
        assertEquals("运动", prefs().getString("habit:" + id + ":category", null));
        assertEquals("每天进步", prefs().getString("habit:" + id + ":content", null));
        // A new activity instance must rebuild the row from the stored preferences alone.
        start();
        assertNotNull(row(1, "跑步"));
    }

    @Test
    public void editorRefusesBadInputAndStoresNothing() {
        start();
        quadrant(0).getChildAt(0).performClick();
        // Each case makes one field invalid; the last column is the toast expected. The editor
        // stays open after each refusal, so the next case reuses the same fields.
        String[][] cases = {
                {"", "1", "14", "请输入习惯名称"},
                {"读书", "0", "14", "单日目标次数请输入 1-99"},
                {"读书", "1", "0", "目标天数请输入 1-999"},
        };
        for (String[] input : cases) {
            for (int i = 0; i < 3; i++) {
                fields().get(i).setText(input[i]);
            }
            text("保存习惯").performClick();
            assertEquals(input[3], ShadowToast.getTextOfLatestToast());
        }
        // Restores a valid target day count so only the schedule is left to fail; the seven taps
        // deselect every weekday, since new habits start with all days selected.
        fields().get(2).setText("14");
        for (String weekday : new String[] {"日", "一", "二", "三", "四", "五", "六"}) {
            text(weekday).performClick();
        }
        text("保存习惯").performClick();
        assertEquals("请至少选择一个计划日", ShadowToast.getTextOfLatestToast());
        // None of the refused saves may have written any key.
        assertTrue(prefs().getAll().isEmpty());
    }

    @Test
    public void checkInCountsUpToTheGoalThenOffersMoreOrReset() {
        start();
        // create() leaves target days at the editor default, which the row shows as 14.
        create(0, "喝水", "2");
        row(0, "喝水").performClick();
        assertEquals("打卡成功", ShadowToast.getTextOfLatestToast());
        assertEquals("喝水，今日 1/2  ·  0/14天", row(0, "喝水").getContentDescription());
        row(0, "喝水").performClick();
        // The second tap reaches the goal: the day now counts as completed (1/14) and the name is
        // struck through.
        assertEquals("今日目标已完成", ShadowToast.getTextOfLatestToast());
        assertEquals("喝水，今日 2/2  ·  1/14天", row(0, "喝水").getContentDescription());
        assertTrue((text("喝水").getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

        // Once the goal is met, tapping opens a menu instead of counting; "+1" lets the count pass
        // the goal (3/2) without adding another completed day.
        row(0, "喝水").performClick();
        choose("继续打卡 +1");
        assertEquals("喝水，今日 3/2  ·  1/14天", row(0, "喝水").getContentDescription());
        row(0, "喝水").performClick();
        // Resetting removes today's count key rather than storing zero.
        choose("恢复为未打卡");
        assertEquals("喝水，今日 0/2  ·  0/14天", row(0, "喝水").getContentDescription());
        assertFalse(prefs().contains("count:" + id() + ":" + date(0)));
    }

    @Test
    public void completedDaysCountOnlyDaysThatReachTheGoal() {
        start();
        create(0, "喝水", "2");
        row(0, "喝水").performClick();
        row(0, "喝水").performClick();
        // "›" moves a week ahead; one check-in there gives 1/2, and the completed total stays 1
        // because only today reached the goal.
        text("›").performClick();
        row(0, "喝水").performClick();
        assertEquals("喝水，今日 1/2  ·  1/14天", row(0, "喝水").getContentDescription());
    }

    @Test
    public void editHabitKeepsItsIdAndMovesItToTheNewQuadrant() {
        start();
        create(0, "读书", "1");
        // Captured before editing so the test can prove the save reuses it.
        String id = id();
        row(0, "读书").performLongClick();
        choose("编辑习惯");
        assertNotNull(text("编辑习惯"));
        assertEquals("读书", fields().get(0).getText().toString());
        // The quadrant line in the editor opens a list of the four quadrants.
        text("象限：重要不紧急").performClick();
        choose("紧急不重要");
        fields().get(0).setText("精读");
        text("保存习惯").performClick();

        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // Still a single id: editing rewrites the habit in place instead of adding one.
        assertEquals(Set.of(id), prefs().getStringSet("habit_ids", null));
        assertEquals("点击添加习惯", ((TextView) quadrant(0).getChildAt(0)).getText().toString());
        assertNotNull(row(2, "精读"));
    }

    @Test
    public void deleteHabitFromItsMenuOrTheEditorRemovesItAndItsCheckIns() {
        start();
        create(0, "读书", "1");
        // A check-in first, so the deletion must also remove a count key.
        row(0, "读书").performClick();
        row(0, "读书").performLongClick();
        choose("删除习惯");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("已删除", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getStringSet("habit_ids", null).isEmpty());
        // Only the now empty habit_ids entry remains, so every habit and count key went.
        assertEquals(1, prefs().getAll().size());

        create(3, "散步", "1");
        row(3, "散步").performLongClick();
        choose("编辑习惯");
        // The editor's own delete button takes the same confirmation path as the long-press menu.
        text("删除习惯").performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("已删除", ShadowToast.getTextOfLatestToast());
        assertEquals("点击添加习惯", ((TextView) quadrant(3).getChildAt(0)).getText().toString());
        assertEquals(1, prefs().getAll().size());
    }

    @Test
    public void deletingHabit12LeavesHabit123Alone() {
        // Ids where one is a prefix of the other, each with a title, quadrant and a count for
        // today, written before start() so the activity loads them.
        SharedPreferences.Editor editor = prefs().edit().putStringSet("habit_ids", Set.of("12", "123"));
        for (String id : new String[] {"12", "123"}) {
            editor.putString("habit:" + id + ":title", "习惯" + id)
                    .putString("habit:" + id + ":priority", QUADRANTS[0])
                    .putInt("count:" + id + ":" + date(0), 1);
        }
        editor.commit();
        start();
        row(0, "习惯12").performLongClick();
        choose("删除习惯");
        press(DialogInterface.BUTTON_POSITIVE);
        // Every key of habit 123 must survive, so deletion cannot match keys by the bare prefix
        // "habit:12".
        assertEquals(Set.of("habit_ids", "habit:123:title", "habit:123:priority", "count:123:" + date(0)),
                prefs().getAll().keySet());
    }

    @Test
    public void chooseTheDateByWeekArrowsDayCellsAndThePicker() {
        start();
        create(0, "读书", "1");
        row(0, "读书").performClick();
        text("›").performClick();
        // "›" shifts the selected date by seven days; that date has no count, while completed days
        // still show 1.
        assertNotNull(text("四象限习惯  " + day(7)));
        assertEquals("读书，今日 0/1  ·  1/14天", row(0, "读书").getContentDescription());
        text("‹").performClick();
        assertEquals("读书，今日 1/1  ·  1/14天", row(0, "读书").getContentDescription());

        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday).
        int weekday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        String[] names = {"日", "一", "二", "三", "四", "五", "六"};
        ((View) text(names[weekday % 7]).getParent()).performClick();
        // names[weekday % 7] is the cell after today's, except on Saturday where it wraps to
        // Sunday; the week bar covers Sunday to Saturday of the selected week. Wednesday (4): cell
        // "四", expected day(1). Saturday (7): cell "日", expected day(1 - 7 + 0) = day(-6), this
        // week's Sunday.
        assertNotNull(text("四象限习惯  " + day(1 - weekday + weekday % 7)));
        assertEquals("读书，今日 0/1  ·  1/14天", row(0, "读书").getContentDescription());

        // Tapping the title opens a DatePickerDialog; the positive button applies the date set
        // with updateDate.
        text("四象限习惯  " + day(1 - weekday + weekday % 7)).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        picker.updateDate(2030, Calendar.JANUARY, 15);
        press(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(text("四象限习惯  1月15日"));
    }

    @Test
    public void quadrantsShowOnlyHabitsScheduledOnTheWeekday() {
        start();
        quadrant(0).getChildAt(0).performClick();
        fields().get(0).setText("周一跑");
        // Deselecting six days leaves the habit scheduled on Monday only.
        for (String weekday : new String[] {"日", "二", "三", "四", "五", "六"}) {
            text(weekday).performClick();
        }
        text("保存习惯").performClick();
        text("四象限习惯  " + day(0)).performClick();
        ((DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog()).updateDate(2030, Calendar.JANUARY, 14);
        press(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(row(0, "周一跑"));
        ((View) text("二").getParent()).performClick();
        assertNull(text("周一跑"));
    }

    @Test
    public void privacyPolicyFinishesWithResultCode1() {
        start();
        // Result code 1, not RESULT_OK, marks the privacy-policy exit; the "基础功能" menu must lead
        // to the same result.
        text("查看隐私政策").performClick();
        assertTrue(activity.isFinishing());
        assertEquals(1, shadowOf(activity).getResultCode());

        start();
        text("基础功能").performClick();
        choose("查看隐私政策");
        assertTrue(activity.isFinishing());
        assertEquals(1, shadowOf(activity).getResultCode());
    }

    @Test
    public void leaveBasicModeFinishesWithResultOkOnlyAfterContinue() {
        start();
        text("退出基础功能模式").performClick();
        // The negative button of the confirmation must leave the activity running; only the
        // positive one finishes it with RESULT_OK.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        text("退出基础功能模式").performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        start();
        text("基础功能").performClick();
        choose("退出基础功能模式，开启完整版程序");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void backFromTheEditorDropsInputAndBackOnTheGridLeaves() {
        start();
        quadrant(2).getChildAt(0).performClick();
        fields().get(0).setText("未保存");
        // The first back closes the editor without storing the typed name; the second, on the
        // grid, finishes the activity.
        back();
        assertEquals("点击添加习惯", ((TextView) quadrant(2).getChildAt(0)).getText().toString());
        assertTrue(prefs().getAll().isEmpty());
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreationRestoresTheEditedHabitAndTheChosenDate() {
        start();
        create(0, "读书", "1");
        // A week ahead and an open editor, so the recreation must restore both the editor state
        // and the chosen date.
        text("›").performClick();
        row(0, "读书").performLongClick();
        choose("编辑习惯");
        controller.recreate();
        activity = controller.get();
        assertNotNull(text("编辑习惯"));
        assertEquals("读书", fields().get(0).getText().toString());
        // After closing the restored editor the title must still show the date a week ahead.
        back();
        assertNotNull(text("四象限习惯  " + day(7)));
    }

    private void start() {
        Context context = RuntimeEnvironment.getApplication();
        // The same intent the launcher sends; the assertion below proves the manifest maps it to
        // this activity.
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        ActivityInfo info = context.getPackageManager().resolveActivity(intent, 0).activityInfo;
        assertEquals(BasicQuadrantActivity.class.getName(), info.name);
        // setup() runs the activity through create, start and resume until it is visible.
        // Preferences are not cleared between calls within one test, which the restart checks rely
        // on.
        controller = Robolectric.buildActivity(BasicQuadrantActivity.class,
                intent.setClassName(info.packageName, info.name)).setup();
        activity = controller.get();
    }

    /**
     * Other fields keep their defaults: target days and every weekday selected.
     */
    private void create(int quadrant, String name, String goal) {
        quadrant(quadrant).getChildAt(0).performClick();
        fields().get(0).setText(name);
        fields().get(1).setText(goal);
        text("保存习惯").performClick();
    }

    private void back() {
        // A down and an up event, the pair a hardware back press produces.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Taps the dialog item with this text, after checking that the item list is on screen. */
    private void choose(String item) {
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Fails when the latest dialog has no list on screen, so a message dialog is not mistaken
        // for a menu.
        assertNotNull("the item list is not shown", list.getParent());
        int position = 0;
        // Matches items by exact toString() text.
        while (!item.equals(list.getAdapter().getItem(position).toString())) {
            position++;
        }
        shadowOf(list).performItemClick(position);
    }

    private void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Runs the work queued by the click, such as dismissing the dialog or finishing, before
        // the test checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ViewGroup quadrant(int index) {
        // Header text, then its row, then the panel; the panel's third child wraps the container
        // that holds the rows or the placeholder.
        ViewGroup panel = (ViewGroup) text(QUADRANTS[index] + "  ＋").getParent().getParent();
        return (ViewGroup) ((ViewGroup) panel.getChildAt(2)).getChildAt(0);
    }

    private View row(int quadrant, String name) {
        // The quadrant is looked up again on each step because rows are found by the header text
        // each time.
        for (int i = 0; i < quadrant(quadrant).getChildCount(); i++) {
            View row = quadrant(quadrant).getChildAt(i);
            // The trailing "，" keeps "习惯12" from matching "习惯123"; String.valueOf turns a missing
            // description into "null" instead of failing.
            if (String.valueOf(row.getContentDescription()).startsWith(name + "，")) {
                return row;
            }
        }
        return null;
    }

    private TextView text(String value) {
        // Depth-first over the whole window; the first view with exactly this text wins, and null
        // means none is shown.
        for (TextView view : views(activity.getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
            if (value.equals(view.getText().toString())) {
                return view;
            }
        }
        return null;
    }

    private List<EditText> fields() {
        // Tree order fixes the field indexes the tests use.
        return views(activity.getWindow().getDecorView(), EditText.class, new ArrayList<>());
    }

    /**
     * Pre-order walk that adds matching views to found and returns the same list.
     */
    private static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    private static SharedPreferences prefs() {
        // The preference file the activity stores habits and counts in.
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("zalvolin_basic_quadrant_v1", Context.MODE_PRIVATE);
    }

    private static String id() {
        // Meaningful only while exactly one habit is stored.
        return prefs().getStringSet("habit_ids", null).iterator().next();
    }

    /** The date this many days from today, in the form of a count key. */
    private static String date(int days) {
        return date(days, "yyyy-MM-dd");
    }

    /** The date this many days from today, as the title shows it. */
    private static String day(int days) {
        return date(days, "M月d日");
    }

    private static String date(int days, String pattern) {
        // Adds whole days to the current date and formats it with Locale.CHINA.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat(pattern, Locale.CHINA).format(calendar.getTime());
    }
}
