<%@ taglib uri="/WEB-INF/ajaxcombo.tld" prefix="ajax" %>
<% String t=request.getParameter("t"); %>
<% if ("nourl".equals(t)) { %><ajax:combo name="x"/><% } %>
<% if ("option".equals(t)) { %><ajax:option>x</ajax:option><% } %>
<% if ("value".equals(t)) { %><ajax:value>x</ajax:value><% } %>
