/*
 * Receives onConfigChanged after ConfigAppRepository.updateConfig has applied new settings.
 */
package solmenia.app.photovault.interfaces

interface ConfigAppRepositoryObserver {
    fun onConfigChanged()
}
