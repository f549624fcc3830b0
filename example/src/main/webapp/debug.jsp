<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://usax/tags" prefix="usax" %>
<usax:contents bean="example.event.DebugEvent" master="/master.html" title="開発用">
<usax:content id="BODY">
<p><usax:label id="MEMO"/> <usax:text id="MEMO"/> <usax:button id="SAVE"/></p>
<p><usax:label id="COUNT"/> <usax:label id="COUNT_VALUE" text="@resource:COUNT"/> <usax:button id="WAIT"/></p>
<p><a href="~/debug.jsp?USAX_EVENT_EXEC=SCREEN%20DEBUG">画面デバッグ</a> <a href="~/">最初の画面へ</a></p>
</usax:content>
</usax:contents>
