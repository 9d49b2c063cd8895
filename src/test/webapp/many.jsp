<%@ taglib uri="/WEB-INF/ajaxcombo.tld" prefix="ajax" %>
<html><body>
<% for (int i=0;i<11;i++) { %><div><ajax:combo name="c" url="fruits.xml"/></div><% } %>
</body></html>
