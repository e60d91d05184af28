/*
 * Starts headless JS tasks on behalf of a service and finishes them when asked. startTask runs on
 * the UI thread and either starts the task on the current React context or waits for a new context
 * to be created. The ids of started tasks are kept in activeTasks, which the task-finish callback
 * trims and finishTasks empties.
 */
package com.facebook.react

import android.app.Application
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.facebook.react.jstasks.HeadlessJsTaskEventListener
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Runs headless JS tasks for a service that cannot extend HeadlessJsTaskService, as that class
 * does: each task starts on the app's current React context and is finished when the service goes.
 * With createContextIfMissing, a task that finds no context yet creates one and starts when it is
 * ready; without it, such a task is dropped.
 */
class HeadlessJsTaskManager(
    private val application: Application,
    private val createContextIfMissing: Boolean
) : HeadlessJsTaskEventListener {
    /**
     * Ids returned by HeadlessJsTaskContext.startTask. It is a copy-on-write set because ids are
     * added in a posted runnable and removed in listener callbacks, while finishTasks may be
     * iterating over it.
     */
    private val activeTasks = CopyOnWriteArraySet<Int>()

    /**
     * Read on each use, so it follows the host's current instance; the application must implement
     * ReactApplication or the cast throws.
     */
    private val reactNativeHost: ReactNativeHost
        get() = (application as ReactApplication).reactNativeHost

    fun startTask(taskConfig: HeadlessJsTaskConfig) {
        UiThreadUtil.assertOnUiThread()
        val reactInstanceManager = reactNativeHost.reactInstanceManager
        val reactContext = reactInstanceManager.currentReactContext
        if (reactContext != null) {
            invokeStartTask(reactContext, taskConfig)
        } else if (createContextIfMissing) {
            reactInstanceManager.addReactInstanceEventListener(object : ReactInstanceEventListener {
                override fun onReactContextInitialized(context: ReactContext) {
                    invokeStartTask(context, taskConfig)
                    // The listener removes itself after the first context, so a later context does
                    // not start the same task again.
                    reactInstanceManager.removeReactInstanceEventListener(this)
                }
            })
            reactInstanceManager.createReactContextInBackground()
        }
    }

    private fun invokeStartTask(reactContext: ReactContext, taskConfig: HeadlessJsTaskConfig) {
        val headlessJsTaskContext = HeadlessJsTaskContext.getInstance(reactContext)
        // The listener is registered before the task starts, so onHeadlessJsTaskFinish can drop
        // the task's id.
        headlessJsTaskContext.addTaskEventListener(this)
        UiThreadUtil.runOnUiThread {
            activeTasks.add(headlessJsTaskContext.startTask(taskConfig))
        }
    }

    fun finishTasks() {
        // With no instance or no context there is nothing to finish, and activeTasks is left
        // untouched.
        if (!reactNativeHost.hasInstance()) {
            return
        }
        val reactContext = reactNativeHost.reactInstanceManager.currentReactContext ?: return
        val headlessJsTaskContext = HeadlessJsTaskContext.getInstance(reactContext)
        // Only tasks that are still running are finished; ids of tasks that have already ended are
        // simply cleared.
        activeTasks.filter { headlessJsTaskContext.isTaskRunning(it) }
            .forEach { headlessJsTaskContext.finishTask(it) }
        activeTasks.clear()
        headlessJsTaskContext.removeTaskEventListener(this)
    }

    override fun onHeadlessJsTaskStart(taskId: Int) {
    }

    override fun onHeadlessJsTaskFinish(taskId: Int) {
        activeTasks.remove(taskId)
    }
}
