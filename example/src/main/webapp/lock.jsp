<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://usax/tags" prefix="usax" %>
<usax:contents bean="example.event.LockEvent" master="/master.html" title="画面ロック">
<usax:content id="BODY">
<p><usax:label id="NAME"/> <usax:text id="NAME"/></p>
<p><usax:label id="NOTE"/> <usax:text id="NOTE"/></p>
<usax:list id="ROWS">
<usax:listCustom id="ITEM_NAME"><usax:text id="ITEM_NAME"/></usax:listCustom>
<usax:listCustom id="ITEM_QTY"><usax:text id="ITEM_QTY"/></usax:listCustom>
<usax:listCustom id="FIX"><usax:button id="FIX"/></usax:listCustom>
</usax:list>
<p><usax:button id="LOCK_ALL"/> <usax:button id="LOCK_LABEL"/> <usax:button id="LOCK_NAME"/> <usax:button id="UNLOCK"/></p>
<p><a href="~/">最初の画面へ</a></p>
</usax:content>
</usax:contents>
