<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://usax/tags" prefix="usax" %>
<usax:contents bean="example.event.ItemEvent" master="/master.html" title="商品">
<usax:content id="BODY">
<p><usax:label id="S_NAME"/> <usax:text id="S_NAME"/> <usax:button id="SEARCH"/></p>
<usax:list id="ITEMS" rows="5">
<usax:listColumn id="CODE" sort="code"/>
<usax:listColumn id="NAME" sort="name"/>
<usax:listColumn id="PRICE" sort="price"/>
<usax:listColumn id="SALE_DATE" sort="sale_date"/>
<usax:listColumn id="CATEGORY" decode="@master:category" decodeValue="code" decodeLabel="name"/>
</usax:list>
<table>
<tr><th><usax:label id="CODE"/></th><td><usax:text id="CODE"/> <usax:button id="LOAD"/></td></tr>
<tr><th><usax:label id="NAME"/></th><td><usax:text id="NAME"/></td></tr>
<tr><th><usax:label id="PRICE"/></th><td><usax:text id="PRICE"/></td></tr>
<tr><th><usax:label id="SALE_DATE"/></th><td><usax:text id="SALE_DATE"/></td></tr>
<tr><th><usax:label id="CATEGORY"/></th><td><usax:select id="CATEGORY" target="@master:category" value="code" label="name" blank="true"/></td></tr>
</table>
<usax:text id="VERSION" type="hidden"/>
<p><usax:button id="INSERT"/> <usax:button id="UPDATE"/> <usax:button id="DELETE"/></p>
</usax:content>
</usax:contents>
