/*
 * Recursive helpers over org.json trees that search for objects under a given key, read a
 * top-level value by key, and convert JSONObject and JSONArray to HashMap and ArrayList and back.
 * toMap and toList call each other to convert nested containers, while findAllObjects recurses
 * into itself, and none of them keep state.
 */
package app.util2

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.HashMap

object JsonUtils {

	/**
	 * Depth-first walk in which a matching key contributes its object, or the object elements of
	 * its array, without descending into them, while other objects and arrays are searched. Nested
	 * levels compare case-sensitively because the recursion passes false.
	 */
	@Throws(JSONException::class)
    fun findAllObjects(src: JSONObject, name: String, ignoreCase: Boolean): List<JSONObject> {
	    val found: MutableList<JSONObject> = ArrayList()
	    for (key in src.keys()) {
		    val obj = src.get(key)
		    if (obj is JSONObject) {
			    if (key.equals(name, ignoreCase)) {
				    found.add(obj)
			    } else {
				    found.addAll(findAllObjects(obj, name, false))
			    }
		    } else if (obj is JSONArray) {
			    if (key.equals(name, ignoreCase)) {
				    if (obj.length() > 0) {
					    val len = obj.length()
					    for (i in 0 until len) {
						    val o = obj[i]
                            if (o is JSONObject) {
                                val jsonObject: JSONObject = o as JSONObject
                                found.add(jsonObject)
                            }
					    }
				    }
			    } else {
				    if (obj.length() > 0) {
					    val len = obj.length()
					    for (i in 0 until len) {
						    val o = obj[i]
                            if (o is JSONObject) {
                                val jsonObject: JSONObject = o as JSONObject
                                found.addAll(findAllObjects(jsonObject, name, false))
                            }
					    }
				    }
			    }			    
		    }
        }
    	
    	return found
    }
    
    /**
     * Checks only top-level keys and returns the first match in key iteration order, or null when
     * none matches.
     */
    @Throws(JSONException::class)
    fun findValue(jsonObject: JSONObject, name: String, ignoreCase: Boolean): Any? {
	    for (key in jsonObject.keys()) {
		    if (key.equals(name, ignoreCase)) {
			    return jsonObject.get(key)
		    }
	    }
    	return null
    }
    
    /**
     * Converts elements in order, replacing nested objects and arrays with maps and lists; an
     * empty array gives an empty list.
     */
    @Throws(JSONException::class)
    fun toList(array: JSONArray): List<Any?> {
        val list: MutableList<Any?> = ArrayList()
        if (array.length() > 0) {
	        for (i in 0 until array.length()) {
		        var value = array[i]
		        if (value is JSONObject) {
			        value = toMap(value)
		        } else if (value is JSONArray) {
			        value = toList(value)
		        }
		        list.add(value)
	        }
        }
        return list
    }
    //and this one is the JSONObect to Map.
    fun toMap(`object`: JSONObject): HashMap<String, Any?> {
        val map = HashMap<String, Any?>()
        // Any exception stops conversion and returns the keys converted so far.
        try {
            val keysItr = `object`.keys()
            while (keysItr.hasNext()) {
                val key = keysItr.next()
                var value = `object`.get(key)
                if (value is JSONObject) {
                    value = toMap(value)
                } else if (value is JSONArray) {
                    value = toList(value)
                }
                map[key] = value
            }
        } catch (e: Exception) {
        }
        return map
    }

    fun toJson(map: Map<String, Any?>?): JSONObject {
        val jsonObject = JSONObject()
        if (map != null) {
            // Values are put as given, not converted; an exception keeps the entries added before
            // it.
            try {
                for ((key, value) in map) {
                    jsonObject.put(key, value)
                }
            } catch (e: Exception) {
            }
        }
        return jsonObject
    }

    fun parseToMap(jsonObject: String?): HashMap<String, Any?> {
    	// Null or malformed text makes the JSONObject constructor throw, giving an empty map.
    	return try {
    		toMap(JSONObject(jsonObject))
    	} catch (ex: Exception) {
    		HashMap<String, Any?>()
    	}
    }

    
}
