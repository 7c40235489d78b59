// Stand-in for the XmlToJson library (not served in Maven Central): converts an XML document to a
// JSONObject with the JDK/Android DOM parser.
package sd

import org.json.JSONArray
import org.json.JSONObject
import org.w3c.dom.Element
import org.w3c.dom.Node
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.xml.sax.InputSource

/**
 * The JSON form of an XML document: {"root": {...}}. Attributes become string keys, a child with
 * only text becomes a string, repeated siblings of one name become an array, and the text of an
 * element that also has attributes or children is kept under "content".
 */
class XmlJsonConverter private constructor(
    /** Null when the XML could not be parsed. */
    val json: JSONObject?
) {

    class Builder(private val xml: String) {
        fun build(): XmlJsonConverter = XmlJsonConverter(
            try {
                val root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(InputSource(StringReader(xml))).documentElement
                JSONObject().put(root.nodeName, convert(root))
            } catch (e: Exception) {
                null
            }
        )

        /** A string for a text-only element, else an object. */
        private fun convert(element: Element): Any {
            val obj = JSONObject()
            val attributes = element.attributes
            for (i in 0 until attributes.length) {
                val attribute = attributes.item(i)
                obj.put(attribute.nodeName, attribute.nodeValue)
            }
            val text = StringBuilder()
            val children = element.childNodes
            for (i in 0 until children.length) {
                val child = children.item(i)
                when (child.nodeType) {
                    Node.ELEMENT_NODE -> {
                        val value = convert(child as Element)
                        when (val existing = obj.opt(child.nodeName)) {
                            null -> obj.put(child.nodeName, value)
                            is JSONArray -> existing.put(value)
                            else -> obj.put(child.nodeName, JSONArray().put(existing).put(value))
                        }
                    }
                    Node.TEXT_NODE, Node.CDATA_SECTION_NODE -> text.append(child.nodeValue)
                }
            }
            val content = text.toString().trim()
            if (obj.length() == 0) return content
            if (content.isNotEmpty()) obj.put("content", content)
            return obj
        }
    }
}
