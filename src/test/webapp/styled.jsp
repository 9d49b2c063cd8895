<%@ taglib uri="/WEB-INF/ajaxcombo.tld" prefix="ajax" %>
<html><body>
<ajax:combo name="pick" url="fruits.xml" img="arrow.gif" width="200px" height="20px" borderColor="red"
    borderWidth="2px" background="yellow" className="box" style="color:blue;" listWidth="210px" listHeight="90px"
    listBorderWidth="3px" listBorderColor="green" listBackground="pink" listClassName="list"
    mouseOverBackground="gray" mouseOutBackground="silver">
  <ajax:value>  "A" & <B>'  </ajax:value>
  <ajax:option> Shown text </ajax:option>
</ajax:combo>
</body></html>
