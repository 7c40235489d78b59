package splitdownload

/** One requested module install: the module and its install session. */
data class SplitDownloadTask(val moduleName: String, val sessionId: Int)
