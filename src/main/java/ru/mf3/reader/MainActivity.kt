package ru.mf3.reader

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.TextView

/** Старт приложения: экран сканирования, отчёты о проблемах и статистика. */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Installed before the layout is inflated, so a crash during setContentView is already
        // recorded.
        Report.installCrashHandler(applicationContext)
        setContentView(R.layout.activity_main)
        val status = findViewById<TextView>(R.id.tvStatus)
        findViewById<View>(R.id.btnReport).setOnClickListener { Report.offerUser(this, status.text.toString()) }
        Report.traceTaps(this, findViewById(R.id.root))
        Report.screenState = { status.text.toString() }
        Report.step(this, "запуск")
        // A stored crash is offered first; otherwise reports left unsent by an earlier run are
        // retried.
        if (Report.hasCrash(this)) Report.offerCrash(this) else Report.flushPending(this)
        Stats.sendIfDue(applicationContext)
    }
}
