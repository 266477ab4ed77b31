/*
 * Resolves app resources by name at runtime through the package's identifier lookup, so callers
 * pass names such as a layout or color name rather than compiled ids. Most lookups take a Context,
 * while getString(name) first updates the shared HiveContext from Configuration.gameLanguage and
 * reads from its resource context. Declare-styleable data is read by reflection over the package's
 * generated R$styleable class. A private SAX handler turns XML into a JSONObject by keeping a
 * stack of open elements, and small helpers read, write and check files through FileStorage.
 */
package com.galvivo.ui

import android.content.Context
import com.galvivo.core.Configuration
import com.galvivo.core.FileStorage
import com.galvivo.core.HiveContext
import com.galvivo.core.Logger
import com.galvivo.core.configuration.HiveTheme
import java.io.File
import java.io.InputStream
import javax.xml.parsers.SAXParserFactory
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.xml.sax.Attributes
import org.xml.sax.SAXParseException
import org.xml.sax.helpers.DefaultHandler

internal object Resource {
  /**
   * getIdentifier returns 0 when no resource matches, and these plain id getters pass that 0 on
   * unchecked.
   */
  fun getAnimId(context: Context, name: String): Int {
    return context.resources.getIdentifier(name, "anim", context.packageName)
  }

  fun getColor(context: Context, name: String): Int {
    val id = getColorId(context, name)
    // An unknown name gives id 0 here, which Resources rejects with NotFoundException.
    return context.resources.getColor(id)
  }

  fun getColorId(context: Context, name: String): Int {
    return context.resources.getIdentifier(name, "color", context.packageName)
  }

  fun getDimenId(context: Context, name: String): Int {
    return context.resources.getIdentifier(name, "dimen", context.packageName)
  }

  fun getDimensionPixelSize(context: Context, name: String): Int {
    val id = getDimenId(context, name)
    return context.resources.getDimensionPixelSize(id)
  }

  fun getDrawableId(context: Context, name: String): Int {
    return context.resources.getIdentifier(name, "drawable", context.packageName)
  }

  /**
   * 커스텀 스타일 지원용 style id. childStyle 존재할 경우 ".{childStyle}" 을 postfix 함
   */
  fun getHiveStyleId(context: Context, childStyle: String? = null): Int {
    // Example: with HiveDark and childStyle "Dialog" the looked-up name is "HiveColorDark.Dialog";
    // null or blank childStyle gives just "HiveColorDark".
    return context.resources.getIdentifier("${when(Configuration.hiveTheme) {
      HiveTheme.HiveLight -> "HiveColorLight"
      HiveTheme.HiveDark -> "HiveColorDark"
    }}${if (childStyle.isNullOrBlank()) "" else ".$childStyle"}"
      , "style", context.packageName)
  }

  fun getLayoutId(context: Context, name: String): Int {
    return context.resources.getIdentifier(name, "layout", context.packageName)
  }

  fun getResourceContext(): Context {
    // updateLocale runs with the current gameLanguage on every call, before resourceContext is
    // read.
    val hiveContext = HiveContext.apply {
      updateLocale(Configuration.gameLanguage)
    }
    return hiveContext.resourceContext
  }

  fun getResourceDeclareStyleableIntArray(context: Context, name: String): IntArray? {
    try {
      // Only an exact field name matches, so "MyView" returns the MyView array, not MyView_label.
      // Any failure, such as a missing class or a non-array field, is swallowed and gives null.
      val fields = Class.forName(context.packageName + ".R\$styleable").fields
      for (field in fields) {
        if (field.name == name) {
          return field.get(null) as IntArray
        }
      }
    } catch (e: Throwable) {
    }
    return null
  }

  fun getResourceDeclareStyleableIntIndexArray(context: Context, name: String): HashMap<String, Int?>? {
    val map = HashMap<String, Int?>()
    try {
      val fields = Class.forName(context.packageName + ".R\$styleable").fields
      for (field in fields) {
        // Index constants are generated as "<name>_<attr>" ints. The array constants, this one's and
        // another styleable's, are excluded. The result is empty, never null, when lookup fails.
        if (field.type == Int::class.javaPrimitiveType && field.name.startsWith(name + "_")) {
          map[field.name] = field.get(null) as Int
        }
      }
    } catch (e: Throwable) {
    }
    return map
  }

  fun getString(name: String): String? {
    return getString(getResourceContext(), name)
  }

  fun getStringId(context: Context, name: String): Int {
    return context.resources.getIdentifier(name, "string", context.packageName)
  }

  fun getStyleId(context: Context, name: String): Int {
    return context.resources.getIdentifier(name, "style", context.packageName)
  }

  fun getViewId(context: Context, name: String): Int {
    return context.resources.getIdentifier(name, "id", context.packageName)
  }

  fun isExistFile(context: Context, fileName: String): Boolean {
    val targetFile = File(context.filesDir, fileName)
    return FileStorage.isExistFile(targetFile)
  }

  private class SAXJsonParser : DefaultHandler() {
    /**
     * Index 0 is the innermost open element; startDocument pushes a root object under the document
     * element, so the stack is not empty during a parse.
     */
    internal var stack: ArrayList<JSONObject> = ArrayList()
    /**
     * Holds the result only after endDocument; until then it is an empty object.
     */
    internal var json = JSONObject()

    /**
     * The "@" prefix keeps attribute keys apart from child element names, which cannot start with
     * "@".
     */
    fun attributeName(name: String): String {
      return "@$name"
    }

    /**
     * A parser may split one text node into several calls, so each chunk is appended to the text
     * already stored.
     */
    override fun characters(ch: CharArray?, start: Int, length: Int) {
      val current = stack[0]
      try {
        val storedText = if (current.has(TEXTKEY)) current.getString(TEXTKEY) else ""
        val chunk = if (ch != null) String(ch, start, length) else null
        current.put(TEXTKEY, storedText + chunk)
      } catch (e: JSONException) {
        Logger.w("[Resource] SAXJsonParser.characters() \ne: ${e.message}")
      }
    }

    override fun endDocument() {
      // The root object is the last entry left; for "<a>1</a>" the result is {"a":"1"}.
      json = stack.removeAt(0)
    }

    override fun endElement(uri: String, localName: String, qName: String) {
      // After popping the finished element, stack[0] is its parent.
      val current = stack.removeAt(0)
      var value: Any = current
      try {
        if (current.has(TEXTKEY)) {
          // Example: <item id="3">x</item> stays {"@id":"3","_text":"x"}, while <item>x</item>
          // becomes the string "x". Whitespace between child tags trims to empty and is dropped.
          val text = current.getString(TEXTKEY).trim { it <= ' ' }
          if (current.length() == 1) {
            // An element holding only text collapses to its string value
            value = text
          } else if (text.isEmpty()) {
            current.remove(TEXTKEY)
          }
        }
        if (!stack[0].has(localName)) {// 새로운 Element가 들어오면 JSONObject에 넣고,
          stack[0].put(localName, value)
        } else {// 있던 Element가 들어오면 JSONArray로 묶는다.

          // Example: a second <e> under one parent turns {"e":v1} into {"e":[v1,v2]}; a third is
          // appended to that array.
          val existing = stack[0].get(localName)
          if (existing is JSONArray) {
            existing.put(value)// JSONArray가 있으면 거기 또 추가하고,
          } else {
            stack[0].put(localName, JSONArray())
            stack[0].getJSONArray(localName).put(existing)
            stack[0].getJSONArray(localName).put(value)
          }
        }
      } catch (e: JSONException) {
        Logger.w("[Resource] SAXJsonParser.endElement() \ne: ${e.message}")
      }
    }

    override fun error(e: SAXParseException) {
      System.err.println("error  e=" + e.message
      )
    }

    override fun fatalError(e: SAXParseException) {
      System.err.println("fatalError  e=" + e.message)
      // Rethrowing stops the parse; readXmlToJSON catches it and returns null.
      throw e
    }

    override fun startDocument() {
      // Reset here so each parse starts from a fresh root.
      stack = ArrayList()
      stack.add(0, JSONObject())
    }

    override fun startElement(namespaceURI: String, localName: String, qName: String, atts: Attributes?) {
      val current = JSONObject()
      if (atts != null) {
        for (i in 0 until atts.length) {
          // With namespace awareness on, as set in readXmlToJSON, local names carry no prefix.
          val name = atts.getLocalName(i)
          val key = attributeName(name)
          val value = atts.getValue(i)
          try {
            current.put(key, value)
          } catch (e: JSONException) {
            Logger.w("[Resource] SAXJsonParser.startElement() \ne: ${e.message}")
          }
        }
      }
      stack.add(0, current)
    }

    override fun warning(e: SAXParseException) {
      println("warning  e=" + e.message)
    }

    companion object {
      internal val TEXTKEY = "_text"
    }
  }

  @JvmOverloads
  fun openRawResource(context: Context, name: String, defType: String = "raw"): InputStream? {
    // defType picks the resource folder, "raw" by default; id 0 means not found and gives null
    // instead of an exception.
    val id = context.resources.getIdentifier(name, defType, context.packageName)
    if (id <= 0) {
      return null
    }
    return context.resources.openRawResource(id)
  }

  fun readFile(input: InputStream?): String? {
    if (input == null) {
      return null
    }
    return try {
      // use closes the reader and the wrapped stream even on failure; text is decoded as UTF-8,
      // and read errors are logged and give null.
      input.bufferedReader().use { it.readText() }
    } catch (e: Exception) {
      Logger.w("[Resource] readFile \ne: ${e.message}")
      null
    }
  }

  fun readFile(sourceFile: File): ByteArray? {
    // A missing file gives null without calling FileStorage.
    if (!sourceFile.exists()) {
      return null
    }
    return FileStorage.read(sourceFile)
  }

  fun readXmlToJSON(input: InputStream): JSONObject? {
    return try {
      val parserFactory = SAXParserFactory.newInstance()
      parserFactory.isNamespaceAware = true
      val parser = parserFactory.newSAXParser()
      val xmlToJsonSAXParser = SAXJsonParser()
      // Handler callbacks run synchronously inside parse, so json already holds the result when
      // read on the next line.
      parser.parse(input, xmlToJsonSAXParser)
      xmlToJsonSAXParser.json
    } catch (e: Exception) {
      null
    }
  }

  fun writeFile(targetFile: File, contents: String): Boolean {
    // Kotlin's toByteArray encodes as UTF-8.
    val bytes = contents.toByteArray()
    return FileStorage.write(targetFile, bytes)
  }

  fun writeFile(targetFile: File, jsonObject: JSONObject): Boolean {
    // toString writes the compact form without indentation.
    return writeFile(targetFile, jsonObject.toString())
  }

  fun getString(context: Context, name: String): String? {
    val id = getStringId(context, name)
    // Id 0 means no such string, so null is returned rather than an exception.
    if (id <= 0) {
      return null
    }
    return context.resources.getString(id)
  }

  fun getString(context: Context, name: String, vararg formatArgs: Any): String? {
    val id = getStringId(context, name)
    if (id <= 0) {
      return null
    }
    // The arguments are spread into Resources.getString, which formats the stored string with them
    // using String.format rules.
    return context.resources.getString(id, *formatArgs)
  }
}
