/*
 * Applies a settings change to the shared ConfigAppManager, then calls every registered observer
 * on the caller's thread.
 */
package solmenia.app.photovault.observable

import solmenia.app.photovault.helper.ConfigAppManager
import solmenia.app.photovault.interfaces.ConfigAppRepositoryObserver

class ConfigAppRepository {
    /**
     * Duplicates are kept, so an observer registered twice is called twice and needs two removals.
     */
    private val observers = mutableListOf<ConfigAppRepositoryObserver>()

    fun registerObserver(observer: ConfigAppRepositoryObserver) {
        observers.add(observer)
    }

    fun removeObserver(observer: ConfigAppRepositoryObserver) {
        observers.remove(observer)
    }

    /**
     * Where new settings arrive: stores them in ConfigAppManager, then tells every observer.
     */
    fun updateConfig(change: ConfigAppManager.() -> Unit) {
        ConfigAppManager.getInstance().change()
        // Iterating over a copy lets an observer remove itself during its callback without a
        // ConcurrentModificationException.
        observers.toList().forEach { it.onConfigChanged() }
    }

    companion object {
        private val instance = ConfigAppRepository()

        @JvmStatic
        fun getInstance() = instance
    }
}
