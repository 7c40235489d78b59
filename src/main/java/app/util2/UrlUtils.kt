package app.util2

import android.text.TextUtils
import java.io.File
import java.util.regex.Pattern

object UrlUtils {
	
	/**
	 * The top-level | splits this into two alternatives. The second captures the text after a
	 * slash and before the next slash or '?'.
	 */
	@JvmField
	val namePattern: Pattern = Pattern.compile(".*\\\\|/([^\\\\|/|?]*)\\??")
    /**
     * Deletes the file if it exists and returns whether it was deleted.
     */
    fun deleteFile(f: File): Boolean {
    	// Returns false when the file is missing or deletion throws.
    	return try {
       	if (f.exists()) return f.delete()
       	false
    	} catch (th: Throwable) {
    		false
    	}
    }
    
    /**
     * Returns file name for specified url
     */
    fun getFileName(url: String): String {
    	val m = namePattern.matcher(url)
    	var name = ""
    	while (m.find()) {
    		name = m.group(1) ?: name
    	} 
        return name
    }
    
    /**
     * Returns file extension for specified url
     */
    fun getFileExtension(urlP: String): String {
    	var url = urlP
    	if (TextUtils.isEmpty(url)) return ""
    	val fragment = url.lastIndexOf('#') 
    	// A '#' or '?' at index 0 is kept, because only positions above 0 are cut.
    	if (fragment > 0) url = url.substring(0, fragment)
        val query = url.lastIndexOf('?')
        if (query > 0) url = url.substring(0, query)
        val filenamePos = url.lastIndexOf('/')
        val filename = if (0 <= filenamePos) url.substring(filenamePos + 1) else url
        
        // if the filename contains special characters, we don't
        // consider it valid for our matching purposes:
        if (filename.length > 0 && Pattern.matches("[a-zA-Z_0-9\\.\\-\\(\\)\\%]+", filename)) {
            val dotPos = filename.lastIndexOf('.')
            if (0 <= dotPos) {
                return filename.substring(dotPos + 1)
            }
        }
        return ""     
    } 
    
    /**
     * Returns path entry as file name
     * So "http://server/apath?p1=ffd&p2=dsad" will produce "apath"
     */
    fun getPathName(aUrl: String): String {
    	val strLen = aUrl.length
    	var endPos = aUrl.lastIndexOf('?')
    	if (endPos == -1) {
    		endPos = strLen
    	}
    	var endPos2 = aUrl.lastIndexOf('#')
    	if (endPos2 == -1) {
    		endPos2 = strLen
    	}
    	// The path ends at whichever of '?' or '#' comes first.
    	// The name starts after the last slash before that end, not after one in the query.
    	val startPos = aUrl.lastIndexOf('/', Math.min(endPos, endPos2)) + 1
    	return aUrl.substring(startPos, Math.min(endPos, endPos2))
    }
}
