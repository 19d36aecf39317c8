/*
 * The start: plays Android's part for the app, inside Robolectric. It brings up the local server
 * (stubs/server), launches MainActivity as the launcher would, and plays the steps file named by
 * the system property `steps` (none: it prints the login screen and writes target/screens/start.png).
 * It taps, types, flips switches, goes back and leaves the app for a while; launches the
 * activities the app starts and hands their results back; answers file pickers; plays the browser
 * engine for a sign-in page shown in a WebView; and prints, after each step, the texts on screen,
 * any WebView's loaded URL, any intent that leaves the app and what the analytics SDK's stand-in
 * was sent.
 *
 * Run: mvn -B -q test -Dtest=StartRunner -Dsurefire.failIfNoSpecifiedTests=false -Dsteps=FILE
 */
package com.adobe.ultimatesuccess.start

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.toSize
import androidx.compose.ui.test.hasClickAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.adobe.marketing.mobile.MobileCore
import com.adobe.ultimatesuccess.MainActivity
import localserver.LocalServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * NATIVE graphics mode lets shot() draw the decor view into a bitmap with real rendering.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartRunner {
    /**
     * An empty rule launches no activity itself. Activities are built with Robolectric below, and
     * the rule only supplies node queries, waitForIdle and mainClock over whatever Compose content
     * exists.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /** One activity on the back stack, with the request code it was started for (-1: none). */
    private class Entry(val controller: ActivityController<out Activity>, val intent: Intent, val requestCode: Int, val parent: Entry?)

    /**
     * The last entry is the foreground activity, and current reads it, so current must not be read
     * while the stack is empty.
     */
    private val stack = ArrayList<Entry>()
    /**
     * Set by a "pick" step and consumed by the next picker intent in answerPicker.
     */
    private var pendingPick: File? = null
    /**
     * How many of MobileCore.getCalls() were already printed, so each step prints only its new
     * calls.
     */
    private var analyticsShown = 0
    private val current: Activity get() = stack.last().controller.get()

    @Test
    fun run() {
        // Started before MainActivity is built, so requests made during its setup find the server
        // running.
        LocalServer.start()
        // The phone has a WebView, as a phone does (Robolectric's package manager lists no features).
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true)
        // It has a mail app too, so a mailto: intent resolves and leaves the app.
        val mail = ComponentName("org.example.mail", "org.example.mail.Compose")
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addActivityIfNotPresent(mail)
        // An implicit intent matches only filters carrying CATEGORY_DEFAULT, so the filter
        // includes it.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addIntentFilterForActivity(mail,
            IntentFilter(Intent.ACTION_SENDTO).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("mailto") })
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // setup() takes the activity through create, start, resume and visible. The launch entry
        // has no request code (-1) and no parent.
        stack.add(Entry(Robolectric.buildActivity(MainActivity::class.java, intent).setup(), intent, -1, null))
        settle()
        // A blank property counts as no steps file.
        val steps = System.getProperty("steps")?.takeIf { it.isNotBlank() }
        if (steps == null) {
            printScreen("start")
            shot("start")
            return
        }
        for (raw in File(steps).readLines()) {
            // A '#' starts a comment anywhere on a line, so step text can't contain '#'.
            val line = raw.substringBefore('#').trim()
            if (line.isEmpty()) continue
            println("== $line")
            val word = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "").trim()
            when (word) {
                "tap" -> tap(rest)
                "toggle" -> click(nodes(switch).firstOrNull()?.let { compose.onAllNodes(switch)[it] } ?: fail("no switch on screen"), "the switch")
                "type" -> type(rest.substringBefore('=').trim(), rest.substringAfter('=', "").trim())
                "pick" -> pendingPick = File(rest).absoluteFile
                "signin" -> SignInBrowser.signIn(webView() ?: fail("no sign-in page on screen"), rest.substringBefore(' '), rest.substringAfter(' ').trim())
                "back" -> (current as? androidx.activity.ComponentActivity)?.onBackPressedDispatcher?.onBackPressed() ?: current.onBackPressed()
                "wait" -> threeSeconds()
                // The user leaves the app (Home, another app in front) and comes back.
                "away" -> stack.last().controller.let { it.pause().stop(); threeSeconds(); it.restart().resume() }
                "swipe" -> swipe(rest)
                "shot" -> shot(rest)
                else -> fail("unknown step: $line")
            }
            // Activities a step started or finished are taken onto or off the stack before the
            // screen is printed.
            settle()
            printScreen(line)
            // What the analytics SDK's stand-in was sent during the step.
            val calls = MobileCore.getCalls()
            // getCalls gives every call so far, so the ones already shown are dropped.
            calls.drop(analyticsShown).forEach { println("analytics: $it") }
            analyticsShown = calls.size
        }
    }

    /**
     * Returns Nothing so it fits after ?: in expressions. The STOPPED line marks in the output
     * where the run ended.
     */
    private fun fail(message: String): Nothing {
        println("STOPPED: $message")
        throw AssertionError(message)
    }

    private fun idleOnce() {
        // Real time passes so other threads, such as calls to the local server, can post their
        // results before the main looper is idled.
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
        try {
            compose.waitForIdle()
        } catch (e: IllegalStateException) {
            // no Compose content on this screen
        }
    }

    /** Three seconds pass, on Compose's clock (delays in effects) and the main looper's (delayed posts). */
    private fun threeSeconds() = repeat(30) {
        // Both clocks advance in 100 ms steps, 30 × 100 = 3000 ms, idling between steps, so work
        // scheduled by an earlier delay also runs within the three seconds.
        compose.mainClock.advanceTimeBy(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        idleOnce()
    }

    /** Lets the app run: the main looper, Compose, the activities it starts and finishes. */
    private fun settle() {
        // Each round can start or finish an activity that starts or finishes another, and eight
        // rounds let such chains unfold.
        repeat(8) {
            idleOnce()
            startedActivities()
            finishedActivities()
        }
        if (stack.isEmpty()) {
            println("the app has no activity left")
        }
    }

    private fun startedActivities() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            // Each call takes one intent off the application's queue of started activities, until
            // it is empty.
            val intent = app.nextStartedActivity ?: return
            // The top activity's for-result queue supplies the request code. A plain startActivity
            // leaves it null, giving -1.
            val forResult = stack.lastOrNull()?.let { shadowOf(it.controller.get()).nextStartedActivityForResult }
            val requestCode = forResult?.requestCode ?: -1
            val component = intent.component
            // Intents without an explicit component, or aimed at another package, are treated as
            // leaving the app unless a picker answer is pending.
            if (component == null || component.packageName != RuntimeEnvironment.getApplication().packageName) {
                if (answerPicker(intent)) continue
                println("intent leaves the app: $intent data=${intent.data} extras=${intent.extras?.keySet()?.associateWith { intent.extras?.get(it) }}")
                continue
            }
            val cls = Class.forName(component.className).asSubclass(Activity::class.java)
            // `and` binds tighter than `!=`, so this tests (flags and CLEAR_TASK) != 0. For
            // example, NEW_TASK|CLEAR_TASK clears the stack.
            val clear = intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0
            if (clear) {
                // Entries are destroyed from the top down. After the clear, the new entry below
                // gets no parent.
                stack.reversed().forEach { it.controller.pause().stop().destroy() }
                stack.clear()
            } else {
                // Otherwise the old top is paused and stopped, as when a new activity covers it,
                // and becomes the new entry's parent.
                stack.lastOrNull()?.controller?.pause()?.stop()
            }
            println("starts ${cls.simpleName}")
            stack.add(Entry(Robolectric.buildActivity(cls, intent).setup(), intent, requestCode, stack.lastOrNull()))
            idleOnce()
        }
    }

    private fun answerPicker(intent: Intent): Boolean {
        // With no pending file, picker intents are printed as leaving the app.
        val file = pendingPick ?: return false
        val picker = intent.action in setOf(Intent.ACTION_GET_CONTENT, Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_PICK,
            "android.provider.action.PICK_IMAGES") || intent.action?.contains("PICK") == true
        if (!picker) return false
        // Cleared so the file answers one picker only.
        pendingPick = null
        println("picker answered with $file")
        // The result goes to the foreground activity as a file: URI, as if the picker returned it.
        shadowOf(current).receiveResult(intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        return true
    }

    private fun finishedActivities() {
        // The loop repeats, so a parent that also finished is removed in turn.
        while (stack.isNotEmpty() && current.isFinishing) {
            val top = stack.removeAt(stack.size - 1)
            val activity = top.controller.get()
            val shadow = shadowOf(activity)
            top.controller.pause().stop().destroy()
            println("finished ${activity.javaClass.simpleName}")
            // With no parent left the loop ends, and settle reports that no activity is left.
            val parent = stack.lastOrNull() ?: break
            // Only entries started for a result hand one back. The result is delivered before the
            // parent's restart and resume, the order Android uses for onActivityResult.
            if (top.requestCode >= 0) {
                shadowOf(parent.controller.get()).receiveResult(top.intent, shadow.resultCode, shadow.resultIntent)
            }
            parent.controller.restart().resume()
            idleOnce()
        }
        // An activity that finished under the top one (the login, once it went on) leaves too.
        for (entry in stack.dropLast(1).filter { it.controller.get().isFinishing }) {
            stack.remove(entry)
            entry.controller.destroy()
            println("finished ${entry.controller.get().javaClass.simpleName}")
        }
    }

    /** Compose nodes of the current activity that match. */
    private fun nodes(matcher: SemanticsMatcher): List<Int> = try {
        // Returns indices into onAllNodes(matcher) for nodes owned by the current activity, so
        // callers re-query the same matcher and index it. The merged tree puts a button's text on
        // its clickable node, and any failure, such as no Compose content, gives an empty list.
        compose.onAllNodes(matcher, useUnmergedTree = false).fetchSemanticsNodes(atLeastOneRootRequired = false)
            .mapIndexedNotNull { i, n -> if (ownedByCurrent(n)) i else null }
    } catch (e: Throwable) {
        emptyList()
    }

    private fun ownedByCurrent(n: SemanticsNode): Boolean {
        val view = (n.root as? ViewRootForTest)?.view ?: return false
        var ctx = view.context
        // Context wrappers are unwrapped down to the Activity. Nodes of activities lower on the
        // stack, which stay composed, are thereby skipped.
        while (ctx is android.content.ContextWrapper && ctx !is Activity) ctx = ctx.baseContext
        return ctx === current
    }

    private fun tap(target: String) {
        // Matchers go from strictest to loosest: exact text with a click action, then exact
        // description, then either without a click action, then case-insensitive substrings. So
        // "Save" picks a "Save" button over a "Save changes" label.
        for (m in listOf(hasText(target) and hasClickAction(), hasContentDescription(target) and hasClickAction(),
                hasText(target), hasContentDescription(target),
                hasText(target, substring = true, ignoreCase = true), hasContentDescription(target, substring = true, ignoreCase = true))) {
            val found = nodes(m)
            if (found.isNotEmpty()) {
                click(compose.onAllNodes(m)[found.first()], "'$target'")
                return
            }
        }
        // Classic Views are the fallback: a shown TextView whose text equals the target ignoring
        // case, then an exact content description.
        val view = findView(current.window.decorView) { it is TextView && it.isShown && it.text.toString().equals(target, ignoreCase = true) }
            ?: findView(current.window.decorView) { it.isShown && it.contentDescription?.toString() == target }
            ?: fail("'$target' is not on screen")
        view.performClick()
    }

    private val switch = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch)

    /** Clicks a node, first scrolling it into view where it isn't shown (20 scrolls at most: performScrollTo may never end). */
    private fun click(node: SemanticsNodeInteraction, what: String) {
        for (scroll in 1..20) {
            if (node.isDisplayed()) break
            val n = node.fetchSemanticsNode()
            // For example, a node spanning y 2500..2600 inside an area spanning 200..2000 gives dy
            // = 2600 − 2000 = 600, and a node with top 100 gives dy = 100 − 200 = −100.
            val b = Rect(n.positionInRoot, n.size.toSize()) // unclipped, unlike boundsInRoot
            // The nearest scrollable area that the node lies outside of, and how far it is out.
            val (area, dx, dy) = generateSequence(n.parent) { it.parent }.filter { SemanticsActions.ScrollBy in it.config }.map {
                val v = it.boundsInRoot
                Triple(it, if (b.left < v.left) b.left - v.left else maxOf(b.right - v.right, 0f),
                    if (b.top < v.top) b.top - v.top else maxOf(b.bottom - v.bottom, 0f))
            }.firstOrNull { it.second != 0f || it.third != 0f } ?: break
            // One ScrollBy can move less than asked, for example while a lazy list composes more
            // items, so the loop measures again.
            compose.runOnUiThread { area.config[SemanticsActions.ScrollBy].action?.invoke(dx, dy) }
            compose.waitForIdle()
        }
        if (!node.isDisplayed()) fail("$what can't be reached on screen")
        node.performClick()
    }

    private fun type(label: String, text: String) {
        // A field is matched by exact text, then by a case-insensitive substring, then by its
        // content description.
        for (m in listOf(hasSetTextAction() and hasText(label), hasSetTextAction() and hasText(label, substring = true, ignoreCase = true),
                hasSetTextAction() and hasContentDescription(label, substring = true, ignoreCase = true))) {
            val found = nodes(m)
            if (found.isNotEmpty()) {
                val node = compose.onAllNodes(m)[found.first()]
                // The id is kept because typing changes the field's text, which a text matcher
                // could then miss, while the id keeps finding the same field.
                val id = node.fetchSemanticsNode().id
                node.performTextInput(text)
                // Then the keyboard's action key (Done, Search, ...), where the field has one.
                val field = compose.onNode(SemanticsMatcher("field '$label'") { it.id == id })
                val ime = field.fetchSemanticsNode().config.getOrNull(SemanticsProperties.ImeAction)
                // Fields whose action is Default skip the key; one with, say, Search gets it
                // pressed after typing.
                if (ime != null && ime != ImeAction.Default) field.performImeAction()
                return
            }
        }
        // The View fallback matches an EditText by hint or content description, and sets its text
        // without pressing any action key.
        val view = findView(current.window.decorView) { it is android.widget.EditText && it.isShown &&
                (it.hint?.toString().equals(label, true) || it.contentDescription?.toString().equals(label, true)) }
            ?: fail("no field '$label' on screen")
        (view as android.widget.EditText).setText(text)
    }

    /** Swipes the first scrollable area on screen up or down, like a finger. */
    private fun swipe(direction: String) {
        val found = nodes(hasScrollAction())
        if (found.isEmpty()) fail("nothing to swipe on screen")
        // Any direction other than "down" swipes up.
        compose.onAllNodes(hasScrollAction())[found.first()].performTouchInput { if (direction == "down") swipeDown() else swipeUp() }
    }

    private fun findView(v: View, test: (View) -> Boolean): View? {
        if (test(v)) return v
        // The search is depth-first, returning the first match in tree order, v itself included.
        if (v is ViewGroup) for (i in 0 until v.childCount) findView(v.getChildAt(i), test)?.let { return it }
        return null
    }

    /**
     * The first WebView in the current window, shown or not.
     */
    private fun webView(): WebView? = findView(current.window.decorView) { it is WebView } as WebView?

    private fun printScreen(step: String) {
        if (stack.isEmpty()) return
        println("-- screen: ${current.javaClass.simpleName}")
        // The merged query only checks whether the current activity has Compose content. The
        // unmerged list then prints each text separately and is filtered by owner again.
        val all = nodes(SemanticsMatcher("any") { true })
        if (all.isNotEmpty()) {
            val list = compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes(false)
            for (n in list) {
                if (!ownedByCurrent(n)) continue
                n.config.getOrNull(SemanticsProperties.Text)?.forEach { println("   text: $it") }
                n.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.isNotEmpty()) println("   field: $it") }
                n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("   desc: $it") }
                // Anything other than On, such as Indeterminate, prints as off.
                if (switch.matches(n)) println("   switch: ${if (n.config.getOrNull(SemanticsProperties.ToggleableState) == ToggleableState.On) "on" else "off"}")
            }
        }
        printViews(current.window.decorView)
    }

    private fun printViews(v: View) {
        // isShown needs every ancestor visible, so a shown parent means the WebView itself is
        // hidden. It is reported before the hidden subtree is skipped below.
        if (v is WebView && !v.isShown && (v.parent as? View)?.isShown == true) {
            println("   webview (loading, not shown yet): ${shadowOf(v).lastLoadedUrl ?: "(nothing loaded)"}")
        }
        if (!v.isShown) return
        when (v) {
            is WebView -> println("   webview: ${shadowOf(v).lastLoadedUrl ?: "(nothing loaded)"}")
            is TextView -> if (v.text.isNotEmpty()) println("   view text: ${v.text}")
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) printViews(v.getChildAt(i))
    }

    private fun shot(name: String) {
        val decor = current.window.decorView
        // A decor view that hasn't been laid out has size 0, so the bitmap falls back to 1080 ×
        // 1920.
        val w = decor.width.takeIf { it > 0 } ?: 1080
        val h = decor.height.takeIf { it > 0 } ?: 1920
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val out = File("target/screens/$name.png")
        out.parentFile.mkdirs()
        // PNG is lossless, so the quality of 100 is ignored.
        FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("shot: ${out.path}")
    }
}
