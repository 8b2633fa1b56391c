package ru.mf3.reader

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * Хост приложения: Robolectric запускает MainActivity, как Android с его лаунчера.
 * С -Dreport="текст" пользователь жмёт «Что-то пошло не так» и отправляет отчёт с этим комментарием.
 */
@RunWith(RobolectricTestRunner::class)
class Host {
    @Test fun start() {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Lets background sends and the city lookup finish before the status is printed.
        settle()
        println("${act.getString(R.string.app_name)}: ${act.findViewById<TextView>(R.id.tvStatus).text}; город: ${Stats.city(act)}")
        // Without -Dreport the run ends after startup.
        val note = System.getProperty("report") ?: return
        act.findViewById<View>(R.id.btnReport).performClick()
        // The report dialog's content view holds the comment field as its first child.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        ((shadowOf(dialog).view as ViewGroup).getChildAt(0) as EditText).setText(note)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waits for the send so the toast shows whether the report went out or was kept.
        settle()
        println(ShadowToast.getTextOfLatestToast())
    }
}
