/*
 * Renders a JSP combo box as HTML plus JavaScript: a hidden input holding the chosen value, a div
 * showing the chosen option, a button image that fetches the option list with XMLHttpRequest, and
 * a hidden, absolutely positioned list div that the returned XML fills. Attributes arrive through
 * the setters, and value and option also arrive from nested tags, whose doEndTag runs before this
 * tag's doEndTag. doEndTag writes the markup and then resets each attribute field to its declared
 * default, so a reused instance starts clean. A page-scope counter makes only the first combo on a
 * page emit the shared helper script and gives each combo without an id its own id.
 */
package com.cj.ajax;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class AjaxCustomComboTag extends BodyTagSupport {
  /**
   * Key of the page-scope counter and prefix of generated ids.
   */
  private final static String  AJAXCUSTOMCOMBO="jxcstcmbtgcj2006";
  private String  name=null;
  private String  id=null;    
  private String  className=null;
  private String  style=null;
  /**
   * These initial values must match the ones dropData restores, or a reused instance would render
   * differently from a fresh one.
   */
  private String  width="150px";
  private String  height="12px";
  private String  borderColor="black";
  private String  borderWidth="1px";
  private String  background=null;
  private String  listBorderWidth="1px";
  private String  listBorderColor="black";
  private String  listWidth="150px"; 
  private String  listHeight="80px";
  private String  listBackground=null;
  private String  listClassName=null;
  private String  onChange=null;
  private String  img="downButton.jpg";
  private boolean disabled=false;
  private String  value=null;
  private String  option=null;
  /**
   * When both are set, url wins; urlFunction is the name of a page JavaScript function that is
   * called on each click to produce the URL.
   */
  private String  url=null;
  private String  urlFunction=null;
  /**
   * JavaScript expression for a function that the generated engine calls with the HTTP status when
   * it is not 200.
   */
  private String  error=null;
  private String  mouseOverBackground=null;
  private String  mouseOutBackground=null;



   public void setValue(String str) { value=str; }
   public String getValue() { return value; }

   public void setOption(String str) { option=str; }
   public String getOption() { return option; }

   public void setUrl(String str) { url=str; }
   public String getUrl() { return url; }

   public void setUrlFunction(String str) { urlFunction=str; }
   public String getUrlFunction() { return urlFunction; }



   public void setError(String str) { error=str; }
   public String getError() { return error; }
   
 
   public void setMouseOverBackground(String str) { mouseOverBackground=str; }
   public String getMouseOverBackground() { return mouseOverBackground; }

   public void setMouseOutBackground(String str) { mouseOutBackground=str; }
   public String getMouseOutBackground() { return mouseOutBackground; }

   public void setName(String str) { name=str; }
   public String getName() { return name; }

   public void setId(String str) { id=str; }
   public String getId() { return id; }

   public void setClassName(String str) { className=str; }
   public String getClassName() { return className; }

   public void setStyle(String str) { style=str; }
   public String getStyle() { return style; }

   public void setWidth(String str) { width=str; }
   public String getWidth() { return width; }

   public void setHeight(String str) { height=str; }
   public String getHeight() { return height; }

   public void setBackground(String str) { background=str; }
   public String getBackground() { return background; }

   public void setBorderWidth(String str) { borderWidth=str; }
   public String getBorderWidth() { return borderWidth; }

   public void setBorderColor(String str) { borderColor=str; }
   public String getBorderColor() { return borderColor; }

   public void setListBorderWidth(String str) { listBorderWidth=str; }
   public String getListBorderWidth() { return listBorderWidth; }

   public void setListBorderColor(String str) { listBorderColor=str; }
   public String getListBorderColor() { return listBorderColor; }

   public void setListWidth(String str) { listWidth=str; }
   public String getListWidth() { return listWidth; }

   public void setListHeight(String str) { listHeight=str; }
   public String getListHeight() { return listHeight; }

   public void setListBackground(String str) { listBackground=str; }
   public String getListBackground() { return listBackground; }

   public void setListClassName(String str) { listClassName=str; }
   public String getListClassName() { return listClassName; }

   public void setOnChange(String str) { onChange=str; }
   public String getOnChange() { return onChange; }

   public void setImg(String str) { img=str; }
   public String getImg() { return img; }

   public void setDisabled(boolean isDisabled) { disabled=isDisabled; }
   public boolean getDisabled() { return disabled; }

   /**
    * Nested value and option tags have already delivered their text through the setters, so the
    * rest of the body is discarded rather than written to the page.
    */
   public int doAfterBody() throws JspException {
    BodyContent body=getBodyContent();
    if (body!=null) body.clearBody();
    return SKIP_BODY;
  }
	
  public int doEndTag() throws JspException {
   int handleCount=0;
   StringBuffer buffer=new StringBuffer("");
   // Locals shadow the fields so that a null value or option renders as empty without touching the
   // fields.
   String  value="";
   String  option="";
   if (this.value!=null) value=this.value;
   if (this.option!=null) option=this.option;
   if (url==null&&urlFunction==null) throw new JspException("AjaxCombo: you have to provide either url or urlFunction");
   // counts the combos on the page; the shared script is written only with the first one
   Integer storedCount=(Integer)pageContext.getAttribute(AJAXCUSTOMCOMBO,PageContext.PAGE_SCOPE);
   if (storedCount!=null) handleCount=storedCount.intValue();  
   // The id is derived from the count before the increment, so the first unnamed combo gets
   // AJAXCUSTOMCOMBO+"0_" and the second gets AJAXCUSTOMCOMBO+"1_".
   if (id==null) id=AJAXCUSTOMCOMBO+handleCount+"_";
   // Derived ids tie the markup to the scripts: for id "city", the list div is "cityL", the hidden
   // input is "city0" and the handler function is "handlercityL".
   String idList=id+"L";  
   handleCount++;
   pageContext.setAttribute(AJAXCUSTOMCOMBO,new Integer(handleCount),PageContext.PAGE_SCOPE);
   // Only the first combo on the page sees a count of 1, so the helper functions are defined once,
   // ahead of any handler that uses them.
   if (handleCount==1) buffer.append(getJavaScript());
   buffer.append(getHandler(id, idList));
   buffer.append("<input type=\"hidden\" name=\"");
   buffer.append(name);
   buffer.append("\" value=\"");
   // Only the value is entity-escaped here; the other attribute values are written as given.
   buffer.append(escapeAttribute(value));
   buffer.append("\" id=\"");
   buffer.append(id+"0");
   buffer.append("\">\n");
   buffer.append("<table cellpadding=\"0\" cellspacing=\"1\" border=\"0\"><tr><td valign=\"center\">\n");
   buffer.append("<div id=\"");
   buffer.append(id);                                           
   buffer.append("\"");
   if (className!=null) {
    buffer.append(" class=\"");
    buffer.append(className);
    buffer.append("\"");
   }
   // The caller's style is appended last, so its declarations override the defaults built before
   // it.
   String  tmpStyle="padding-left:5px;border-style:outset;"+
    "border-color:"+borderColor+";"+
    "border-width:"+borderWidth+";"+
    "width:"+width+";"+
    "height:"+height+";";
    if (background!=null)
      tmpStyle=tmpStyle+"background-color:"+background+";";

    if (style!=null) tmpStyle=tmpStyle+style;  

    buffer.append(" style=\"");
    buffer.append(tmpStyle);
    buffer.append("\"");                                                     
    buffer.append(" onClick=\"");
    // Clicking the displayed option closes an open list.
    buffer.append("hideAjaxComboMenu(getAjaxComboElem('"+idList+"'))");
    buffer.append("\"");                                                                     
    buffer.append(">");
    // The option is inserted as markup, so it can hold HTML such as an image, which matches what
    // setAjaxComboText later writes into this div.
    buffer.append(option);                                                                             
    buffer.append("</div></td><td valign=\"center\">\n");
    buffer.append("<img style=\"cursor:pointer\" alt=\"\" src=\"");
    buffer.append(img);
    buffer.append("\"");                                                                                     
    // A disabled combo still shows the button image but has no click action, so the list can never
    // be fetched.
    if (!disabled) {
      buffer.append(" onClick=\"cjAjaxEngine(");
      // A url becomes a quoted string literal; a urlFunction is called when the button is clicked.
      if (url!=null) buffer.append("'"+url+"'");
      else buffer.append(urlFunction+"()");
      buffer.append(",handler"+idList);
      buffer.append(",");
      // Passing the literal null makes the engine ignore non-200 responses.
      if (error==null) buffer.append("null");
      else buffer.append(error);
      buffer.append(");\"");
    } 
    buffer.append(">");
    buffer.append("</td></tr></table>\n");
    buffer.append("<div id=\"");
    buffer.append(idList);                     
    buffer.append("\"");                                                              
    if (listClassName!=null) {
      buffer.append(" class=\"");
      buffer.append(listClassName);
      buffer.append("\"");
    }                
    // The list starts hidden at the page origin; popupAjaxComboMenu moves it below the display div
    // and shows it.
    buffer.append(" style=\"top:0;left:0;position:absolute;z-index:2;padding-left:5px;padding-top:5px;visibility:hidden;");
    buffer.append("width:");
    buffer.append(listWidth);
    buffer.append(";");    
    buffer.append("height:");
    buffer.append(listHeight);
    buffer.append(";");    
    buffer.append("cursor:pointer;border-style:solid;");
    buffer.append("border-width:");
    buffer.append(listBorderWidth);
    buffer.append(";");    
    buffer.append("border-color:");
    buffer.append(listBorderColor);
    buffer.append(";");    
    if (listBackground!=null) {
      buffer.append("background-color:");
      buffer.append(listBackground);
      buffer.append(";");
    }
    // Clicking anywhere inside the list, including the gap around its rows, hides it.
    buffer.append("overflow:auto;\" onClick=\"hideAjaxComboMenu(this);\">\n");
    buffer.append("</div>\n");
    try {
      pageContext.getOut().write(buffer.toString());
     }catch (Exception e) {
       throw new JspException("Could not write data "+e.toString());
     }
    // Reset happens only after a successful write; if the write fails, release still clears the
    // fields.
    dropData();
    return EVAL_PAGE;
  }
  
  public void release() {
   dropData();
   super.release(); 
  }

  private void dropData() {
    name=null;
    id=null;    
    className=null;
    style=null;
    width="150px";
    height="12px";
    borderColor="black";
    borderWidth="1px";
    background=null;
    listBorderWidth="1px";
    listBorderColor="black";
    listWidth="150px"; 
    listHeight="80px";
    listBackground=null;
    listClassName=null;
    onChange=null;
    img="downButton.jpg";
    disabled=false;
    value=null;
    option=null;
    url=null;
    urlFunction=null;
    error=null;
    mouseOverBackground=null;
    mouseOutBackground=null;
  }
 
 /**
  * Builds the per-combo callback handler<idList>(txt,xmlDoc) that cjAjaxEngine calls on HTTP 200.
  * It walks the children of the XML root and turns each element into a table row whose link calls
  * setAjaxComboText with the element's value attribute and an HTML snippet (optional image plus
  * text) that becomes the displayed option. The finished table replaces the list div's content,
  * and the list pops up under the display div.
  */
 private String getHandler(String id, String idList) {
   StringBuffer str=new StringBuffer("");
   str.append("<script type=\"text/javascript\" language=\"JavaScript\">\n");
   str.append("function handler"+idList+"(txt,xmlDoc){");
   str.append("s=\"<table\";");
   if (listBackground!=null) str.append("s+=\" background='"+listBackground+"'\";");
   str.append("s+=\" border='0' width='100%' cellpadding='0' cellspacing='1'>\";");
   str.append("root = xmlDoc.documentElement;");
   str.append("if (root != null) {\n");
   str.append("items=root.childNodes;");
   str.append("for (var i=0; i<items.length; i++) {");
   // Elements without child nodes, including empty ones, get no row; the row text comes from the
   // first child node.
   str.append("if (items[i].childNodes.length>0) {");
   str.append("text = items[i].childNodes[0].nodeValue;");
   str.append("vl= items[i].getAttribute('value');");
   str.append("img=items[i].getAttribute('image');");
   str.append("title=items[i].getAttribute('title');");
   str.append("width=items[i].getAttribute('width');");
   str.append("height=items[i].getAttribute('height');");
   str.append("s+=\"<tr><td style='font-size:12px'\";\n");
     // The hover colours are fixed at render time and written as literal handlers on each row.
     if (mouseOverBackground!=null)
          str.append("s+=\" onMouseOver=\\\"this.style.background='"+mouseOverBackground+"'\\\"\";");
     if (mouseOutBackground!=null) 
          str.append(" s+=\" onMouseOut=\\\"this.style.background='"+mouseOutBackground+"'\\\"\";");
   str.append("s+=\">\";");
   str.append("s+=\"<a style='text-decoration:none;'\";");
   str.append(" if (title!=null) s+=\" title='\"+escapeHtml(title)+\"'\";\n");
   str.append("src='';");
   str.append("if (img!=null) {");
   str.append("src+=\"<img src='\"+escapeHtml(img)+\"' border='0'\";");
   str.append("if (width!=null) src+=\" width='\"+escapeHtml(width)+\"'\";");
   str.append("if (height!=null) src+=\" height='\"+escapeHtml(height)+\"'\";");
   str.append("src+=\"> \";}");
   str.append("src+=escapeHtml(text);");
   // Values go through two layers: escapeString makes them safe inside a single-quoted JavaScript
   // literal, then escapeHtml makes them safe inside the onClick attribute; the browser decodes
   // the entities first. For example O'Neil becomes O\'Neil, then O\&#39;Neil, and it decodes back
   // to the literal 'O\'Neil'.
   str.append("s+=\" href='javascript:void(0)' onClick=\\\"setAjaxComboText(\\'"+id+"\\',\\'\";");
   str.append("s+=escapeHtml(escapeString(vl))+\"\\','\"+escapeHtml(escapeString(src));");
   str.append("s+=\"\\','"+idList+"')\\\">\";");
   str.append("if (img!=null) {");
   str.append("s+=\"<img src='\"+escapeHtml(img)+\"' border='0'\";");
   str.append("if (width!=null) s+=\" width='\"+escapeHtml(width)+\"'\";");
   str.append("if (height!=null) s+=\" height='\"+escapeHtml(height)+\"'\";");
   str.append("s+='> '; }");
   str.append("s+=escapeHtml(text)+'</a></td></tr>';");
   str.append("}  } }");      
   str.append("s+='</table>';");
   str.append("getAjaxComboElem('"+idList+"').innerHTML=s;");
   str.append("popupAjaxComboMenu(getAjaxComboElem('"+id+"'),'"+idList+"');}\n");
   // The onChange body runs inside change<idList>(id,val,txt,imenu), so it can use those parameter
   // names; setAjaxComboText looks it up on window after each selection.
   if (onChange!=null) {
    str.append("function change"+idList+"(id,val,txt,imenu){");
    str.append(onChange);                   
    // A semicolon is added only when missing, so a trailing statement still ends cleanly before
    // the closing brace.
    if (!onChange.endsWith(";")) str.append(";");
    str.append("}\n");
   }
   str.append("</script>\n");           
   return str.toString();
  }

  /**
   * Helpers shared by every combo on the page: element lookup, show and hide, the request engine,
   * positioning, selection, and the two escaping functions used by the handlers.
   */
  private String getJavaScript() {
   StringBuffer str=new StringBuffer("");
   str.append("<script type=\"text/javascript\" language=\"JavaScript\">\n");
   str.append("function getAjaxComboElem(id){");
   // Falls back to document.layers and document.all when getElementById is missing.
   str.append("if (document.getElementById) return document.getElementById(id);");
   str.append("else if (document.layers) return document.layers[id];");
   str.append("else if (document.all) return document.all[id];}");
   str.append("function hideAjaxComboMenu(obj){if (document.layers) obj.visibility='hide';");
   str.append("else obj.style.visibility='hidden';}");
   str.append("function showAjaxComboMenu(obj){if (document.layers) obj.visibility='show';");
   str.append("else obj.style.visibility='visible'; }\n");
   // Asynchronous GET. The handler runs only once readyState reaches 4 and the status is 200; it
   // receives responseXML, so the server has to return XML whose root children are the options.
   str.append("function cjAjaxEngine(url,handler,error){var req=new XMLHttpRequest();");
   str.append("req.onreadystatechange=function(){if (req.readyState!=4) return;");
   str.append("if (req.status==200) handler(req.responseText,req.responseXML);");
   str.append("else if (error!=null) error(req.status);};");
   str.append("req.open('GET',url,true); req.send(null);}\n");
   // Adding offsetLeft up the offsetParent chain gives a position relative to the page; for
   // example, offsets of 10 and 30 give 40.
   str.append("function getPositionX(obj){var x=0; while (obj!=null) {x+=obj.offsetLeft; obj=obj.offsetParent;} return x;}\n");
   str.append("function getPositionY(obj){var y=0; while (obj!=null) {y+=obj.offsetTop; obj=obj.offsetParent;} return y;}\n");
   // The list's top is the display div's top plus its offsetHeight, so the list opens just below
   // the box, aligned with its left edge.
   str.append("function popupAjaxComboMenu(objButton, idMenu){o=getAjaxComboElem(idMenu);var nTop = getPositionY(objButton);if (objButton.offsetHeight) nTop+=objButton.offsetHeight;");
   str.append("var nLeft = getPositionX(objButton);\n");  
   str.append("if (document.layers)");
   str.append("{ o.pageY=nTop+'px';  o.pageX=nLeft+'px';}");
   str.append("else ");
   str.append("{ o.style.top=nTop+'px';  o.style.left = nLeft+'px'; }");
   str.append("showAjaxComboMenu(o); }\n");
   str.append("function setAjaxComboText(id,val,txt,imenu){");
   // Selection writes the value into the hidden input (id+'0'), the snippet into the display div,
   // then hides the list before any change callback runs.
   str.append("o=getAjaxComboElem(id+'0'); o.value=val;  o=getAjaxComboElem(id); o.innerHTML=txt;  hideAjaxComboMenu(getAjaxComboElem(imenu));\n"); 
   str.append("if (window['change'+imenu]) window['change'+imenu](id,val,txt,imenu);\n");
   str.append("} \n"); 
   // Escapes backslash, single quote and double quote one character at a time; null yields an
   // empty string.
   str.append("function escapeString(s){");
   str.append("ans=''; if (s==null) return ans;");
   str.append("for (i=0;i<s.length;i++) {");
   str.append("s1=s.substring(i,i+1);\n");
   str.append("if (s1=='\\\\') ans+='\\\\\\\\';");
   str.append("else if (s1==\"'\") ans+=\"\\\\'\";");
   str.append("else if (s1=='\"') ans+=\"\\\\\\\"\";");
   str.append("else         ans+=s1;");
   str.append("}  return ans; }\n");
   str.append("function escapeHtml(s){if (s==null) return ''; s=''+s;");
   // The ampersand is replaced first, so the entities added afterwards are not encoded a second
   // time.
   str.append("return s.replace(/&/g,'&amp;').replace(/</g,'&lt;').replace(/>/g,'&gt;').replace(/\"/g,'&quot;').replace(/'/g,'&#39;');}\n");
   str.append("</script>\n");
   return str.toString();
  }

  /**
   * Entity-escapes the five HTML-special characters for an attribute value; the argument must be
   * non-null, which doEndTag ensures by passing the local value.
   */
  private String escapeAttribute(String text) {
    StringBuffer buf=new StringBuffer("");
    for (int i=0;i<text.length();i++) {
      char c=text.charAt(i);
      if (c=='&') buf.append("&amp;");
      else if (c=='"') buf.append("&quot;");
      else if (c=='<') buf.append("&lt;");
      else if (c=='>') buf.append("&gt;");
      else if (c=='\'') buf.append("&#39;");
      else buf.append(c);
    }
    return buf.toString();
  }
 
 
  private String prepareText(String text) {
    StringBuffer buf=new StringBuffer("");
    char c;
    
    for(int i=0;i<text.length();i++) {
      c=text.charAt(i);
      if (c=='\'') buf.append("\\'");
      else if (c=='"') buf.append("\\'");
      else buf.append(c);
    }
    return buf.toString();

 }

}
