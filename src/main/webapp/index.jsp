<%@ taglib uri="/WEB-INF/ajaxcombo.tld" prefix="ajax" %>
<html>
<head>
<title>AJAX combo box</title>
<script type="text/javascript">
function colorsUrl() { return 'colors.xml'; }
function listFailed(status) { document.getElementById('status').innerHTML='Could not load the list: '+status; }
</script>
</head>
<body>
<form action="index.jsp">
<div>Fruit (url, onChange, error):
<ajax:combo name="fruit" id="fruit" url="fruits.xml" error="listFailed" background="#ffffee"
    mouseOverBackground="#ddeeff" mouseOutBackground="white" listBackground="white"
    onChange="document.getElementById('status').innerHTML='Picked '+getAjaxComboElem('fruit0').value">
  <ajax:value>apple</ajax:value>
  <ajax:option>Apple</ajax:option>
</ajax:combo></div>
<div>Color (urlFunction, its own onChange):
<ajax:combo name="color" urlFunction="colorsUrl" error="listFailed"
    onChange="document.getElementById('status').innerHTML='Color '+val"/></div>
<div>Size (disabled):
<ajax:combo name="size" url="fruits.xml" disabled="true"><ajax:option>Medium</ajax:option></ajax:combo></div>
<div>Broken (a list that is not there):
<ajax:combo name="broken" url="missing.xml" error="listFailed"/></div>
<div id="status"></div>
<input type="submit" value="Send">
</form>
</body>
</html>
