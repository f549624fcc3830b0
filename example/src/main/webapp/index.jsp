<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://usax/tags" prefix="usax" %>
<usax:contents bean="example.event.IndexEvent" master="/master.html" title="USAX example">
<usax:content id="BODY">
<p><usax:label id="NAME"/> <usax:text id="NAME"/></p>
<p><usax:button id="NEXT"/> <usax:button id="FAIL"/></p>
<usax:menu name="/example/Menu"/>
</usax:content>
</usax:contents>
