/*
 * Follows one inspection from notice to answer. Starting MainActivity leads to a single
 * notification whose tap intent opens InspectActivity, which lists three open inspections from the
 * test server. Answering one through the item dialog removes it from the list. The history screen
 * then shows all three, with exactly one answered. Host.waitFor covers every result that arrives
 * from a background request.
 */
package com.galdato.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.galdato.R;
import com.galdato.testing.FleetTestCase;
import com.galdato.testing.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class InspectActivityTest extends FleetTestCase {

	@Test
	public void mainNotifiesThenAnInspectionIsAnsweredAndShownInTheHistory() {
		Robolectric.setupActivity(MainActivity.class);
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification's text matches row 2 of the list below, not row 0.
		Host.waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("查岗消息", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("请回复当前在岗人数", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(InspectActivity.class.getName(), tap.getComponent().getClassName());

		InspectActivity activity = Robolectric.buildActivity(InspectActivity.class, tap).setup().get();
		ListView list = activity.findViewById(R.id.list_view);
		Host.waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("请报告今日出车情况", row(list, 0, R.id.inspect_content));
		assertEquals("请回复当前在岗人数", row(list, 2, R.id.inspect_content));
		// The refresh goes through Host.answerLater with the proxy, and row 0 must still hold the
		// same inspection right after the click.
		Host.answerLater(proxy, () -> activity.findViewById(R.id.refresh).performClick());
		assertEquals("请报告今日出车情况", row(list, 0, R.id.inspect_content));

		list.performItemClick(null, 0, 0);
		Dialog popup = ShadowDialog.getLatestDialog();
		assertEquals("请报告今日出车情况", ((TextView) popup.findViewById(R.id.content)).getText().toString());
		// With an empty answer the toast is there with no wait, and the same dialog is used for
		// the retry.
		popup.findViewById(R.id.btn_1).performClick();
		assertEquals("回复内容不能为空", ShadowToast.getTextOfLatestToast());
		((TextView) popup.findViewById(R.id.answer)).setText("出勤 5 辆");
		popup.findViewById(R.id.btn_1).performClick();
		Host.waitFor(() -> "应答成功".equals(ShadowToast.getTextOfLatestToast()));
		// The answered inspection drops out, so 3 open rows become 2.
		Host.waitFor(() -> list.getAdapter().getCount() == 2);

		activity.findViewById(R.id.inspect_history).performClick();
		InspectHistoryActivity history = Robolectric.buildActivity(InspectHistoryActivity.class,
				Host.nextStartedActivity()).setup().get();
		ListView all = history.findViewById(R.id.list_view);
		Host.waitFor(() -> all.getAdapter().getCount() == 3);
		// The history keeps all three inspections, and exactly one row must be marked answered:
		// the one answered above.
		int acked = 0;
		for (int i = 0; i < 3; i++) {
			acked += row(all, i, R.id.is_acked).equals("已应答") ? 1 : 0;
		}
		assertEquals(1, acked);
	}
}
