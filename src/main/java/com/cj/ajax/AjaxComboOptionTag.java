/*
 * Captures the nested tag's body text, trimmed, and hands it to the enclosing AjaxCustomComboTag
 * through setOption when the tag ends; it fails with a JspException when no enclosing combo
 * exists.
 */
package com.cj.ajax;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class AjaxComboOptionTag extends BodyTagSupport {
 /**
  * Filled by doAfterBody and read in doEndTag; null means no body was evaluated, which becomes an
  * empty option.
  */
 private String sBody=null;

 public int doAfterBody() throws JspException {
  BodyContent body=getBodyContent();
  if (body!=null) {
    sBody=body.getString();
    body.clearBody();
  }
  return SKIP_BODY;
 }
 public int doEndTag() throws JspException {
   AjaxCustomComboTag tag=(AjaxCustomComboTag)findAncestorWithClass(this,AjaxCustomComboTag.class);
   if (tag==null)  throw new JspException("Could not find ancestor AjaxCombo");
   if (sBody==null) sBody="";
   else sBody=sBody.trim();
   tag.setOption(sBody);
   dropData();
   return EVAL_PAGE;
 }
	
  public void release() {
   dropData();
   super.release(); 
 }

  private void dropData() {
   sBody=null;
 }
}
