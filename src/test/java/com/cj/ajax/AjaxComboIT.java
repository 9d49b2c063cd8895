/*
 * Integration tests that request JSP pages from a running container with HtmlUnit and check the
 * combo tags' output. Some tests read the raw server markup, to check ids, escaping, inline styles
 * and the generated onClick calls. Others drive the page: they click a combo's button image, wait
 * for the background fetch, and read the list div, whose id is the combo id plus "L". The hidden
 * input's id is the combo id plus "0". The last test checks that misused tags make the page fail
 * with status 500.
 */
package com.cj.ajax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gargoylesoftware.htmlunit.Page;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.html.DomElement;
import com.gargoylesoftware.htmlunit.html.HtmlAnchor;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Pages served by the container that the build starts (the example application and src/test/webapp). */
public class AjaxComboIT {
  /**
   * The port comes from the test.port system property and defaults to 18080. The trailing slash
   * lets page names be appended directly.
   */
  private static final String BASE="http://localhost:"+System.getProperty("test.port","18080")+"/";
  private WebClient client;

  @Before public void open() { client=new WebClient(); }
  @After public void close() { client.close(); }

  /**
   * This is the response body as sent by the server, before any script changes the DOM, so
   * exact-markup assertions see the tag output.
   */
  private String source(String page) throws Exception {
    return client.getPage(BASE+page).getWebResponse().getContentAsString();
  }

  /** Clicks the button of the combo whose id is given and waits for the fetch. */
  private DomElement openList(HtmlPage page, String id) throws Exception {
    ((DomElement)page.getFirstByXPath("//div[@id='"+id+"']/../../td/img")).click();
    // The XPath above goes from the combo div up two levels to its row and takes the img in a td,
    // which is the button. Without waiting up to 5000 ms, the list could still be empty when it is
    // read.
    client.waitForBackgroundJavaScript(5000);
    return page.getElementById(id+"L");
  }

  private static boolean visible(DomElement e) {
    // Styles set by script serialize as "visibility: visible" with a space. The server writes
    // "visibility:hidden", which never matches.
    return e.getAttribute("style").contains("visibility: visible");
  }

  @Test public void rendersComboWithStylesInitialValueAndText() throws Exception {
    String html=source("styled.jsp");
    // Quotes, ampersand, angle brackets and apostrophe in the initial value must all come out
    // entity-escaped.
    assertTrue(html.contains("<input type=\"hidden\" name=\"pick\" value=\"&quot;A&quot; &amp; &lt;B&gt;&#39;\" id=\"jxcstcmbtgcj20060_0\">"));
    assertTrue(html.contains("<div id=\"jxcstcmbtgcj20060_\" class=\"box\" style=\"padding-left:5px;border-style:outset;"
      +"border-color:red;border-width:2px;width:200px;height:20px;background-color:yellow;color:blue;\""));
    assertTrue(html.contains(">Shown text</div>"));
    // With a literal url, the tag quotes it, names the handler "handler" plus the list id, and
    // passes null when there is no error function.
    assertTrue(html.contains("src=\"arrow.gif\" onClick=\"cjAjaxEngine('fruits.xml',handlerjxcstcmbtgcj20060_L,null);\""));
    assertTrue(html.contains("<div id=\"jxcstcmbtgcj20060_L\" class=\"list\" style=\"top:0;left:0;position:absolute;"
      +"z-index:2;padding-left:5px;padding-top:5px;visibility:hidden;width:210px;height:90px;cursor:pointer;"
      +"border-style:solid;border-width:3px;border-color:green;background-color:pink;overflow:auto;\""));
    assertTrue(html.contains("this.style.background='gray'"));
    assertTrue(html.contains("this.style.background='silver'"));
  }

  @Test public void severalCombosHaveOwnIdsAndShareOneScript() throws Exception {
    HtmlPage page=client.getPage(BASE+"index.jsp");
    String html=page.getWebResponse().getContentAsString();
    // Equal first and last positions mean the engine script was written once, even though the page
    // holds several combos.
    assertEquals(html.indexOf("function cjAjaxEngine("), html.lastIndexOf("function cjAjaxEngine("));
    assertTrue(html.contains("<div id=\"fruit\""));
    assertTrue(html.contains("<div id=\"jxcstcmbtgcj20061_\""));
    // With urlFunction, the call is emitted unquoted and the error function listFailed is passed.
    assertTrue(html.contains("src=\"downButton.jpg\" onClick=\"cjAjaxEngine(colorsUrl(),handlerjxcstcmbtgcj20061_L,listFailed);\""));

    DomElement disabled=page.getFirstByXPath("//div[@id='jxcstcmbtgcj20062_']/../../td/img");
    // A disabled combo's button has no onclick, so the openList call below leaves its list hidden.
    assertEquals(DomElement.ATTRIBUTE_NOT_DEFINED, disabled.getAttribute("onclick"));
    assertFalse(visible(openList(page, "jxcstcmbtgcj20062_")));

    ((HtmlAnchor)openList(page, "jxcstcmbtgcj20061_").getFirstByXPath("(.//a)[2]")).click();
    assertEquals("Color g", page.getElementById("status").asNormalizedText());

    HtmlPage many=client.getPage(BASE+"many.jsp");
    ((HtmlAnchor)openList(many, "jxcstcmbtgcj200610_").getFirstByXPath("(.//a)[2]")).click();
    // On many.jsp, an id that ends in 10 must still reach its own list and div.
    assertEquals("Banana", many.getElementById("jxcstcmbtgcj200610_").asNormalizedText());
  }

  @Test public void opensListUnderComboAndPicksItem() throws Exception {
    HtmlPage page=client.getPage(BASE+"index.jsp");
    DomElement list=openList(page, "fruit");
    assertTrue(visible(list));
    List<HtmlAnchor> items=list.getByXPath(".//a");
    assertEquals(3, items.size());
    assertEquals("Crisp and sweet", items.get(0).getAttribute("title"));
    assertTrue(items.get(2).getOnClickAttribute().contains("'cherry'"));
    Object bottom=page.executeJavaScript("getAjaxComboElem('fruit').getBoundingClientRect().bottom").getJavaScriptResult();
    Object left=page.executeJavaScript("getAjaxComboElem('fruit').getBoundingClientRect().left").getJavaScriptResult();
    // The list is placed at the combo's bottom-left corner. For example, a bottom of 42.0 gives
    // "top: 42px".
    assertTrue(list.getAttribute("style").contains("top: "+((Number)bottom).intValue()+"px; left: "+((Number)left).intValue()+"px"));

    items.get(1).click();
    // The hidden input takes the item's value, while the div shows its label.
    assertEquals("banana", page.getElementById("fruit0").getAttribute("value"));
    assertEquals("Banana", page.getElementById("fruit").asNormalizedText());
    assertFalse(visible(list));
    assertEquals("Picked banana", page.getElementById("status").asNormalizedText());
  }

  @Test public void urlFunctionGivesTheListUrl() throws Exception {
    HtmlPage page=client.getPage(BASE+"index.jsp");
    // Seeing these items proves that the URL returned by the function was fetched.
    assertEquals("Red\nGreen", openList(page, "jxcstcmbtgcj20061_").asNormalizedText());
  }

  @Test public void failedFetchCallsErrorFunction() throws Exception {
    HtmlPage page=client.getPage(BASE+"index.jsp");
    // When the fetch gets a 404, the list stays hidden and the error function receives the status.
    assertFalse(visible(openList(page, "jxcstcmbtgcj20063_")));
    assertEquals("Could not load the list: 404", page.getElementById("status").asNormalizedText());
  }

  @Test public void checkedErrorsFailThePage() throws Exception {
    // Failing status codes must not throw here, so that the 500 response can be inspected.
    client.getOptions().setThrowExceptionOnFailingStatusCode(false);
    client.getOptions().setPrintContentOnFailingStatusCode(false);
    // Each pair is the t parameter for errors.jsp and the message the error page must contain.
    String[][] cases={{"nourl","AjaxCombo: you have to provide either url or urlFunction"},
      {"option","Could not find ancestor AjaxCombo"},{"value","Could not find ancestor AjaxCombo"}};
    for (String[] c : cases) {
      Page page=client.getPage(BASE+"errors.jsp?t="+c[0]);
      // c[0] is the assertion message, so a failure names its case.
      assertEquals(c[0], 500, page.getWebResponse().getStatusCode());
      assertTrue(c[0], page.getWebResponse().getContentAsString().contains(c[1]));
    }
  }
}
