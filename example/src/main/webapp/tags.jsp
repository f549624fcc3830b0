<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://usax/tags" prefix="usax" %>
<usax:contents bean="example.event.TagsEvent" master="/master.html" title="入力部品">
<usax:content id="BODY">
<p><usax:label id="TITLE"/> <usax:text id="TITLE"/></p>
<p><usax:label id="NOTE"/> <usax:text id="NOTE" rows="3"/></p>
<p><usax:label id="DATEFMT"/> <usax:choice id="DATEFMT"/></p>
<p><usax:label id="TIMEFMT"/> <usax:select id="TIMEFMT"/></p>
<p><usax:label id="CHARSETS"/> <usax:check id="CHARSETS"/></p>
<usax:current id="ADDRESS">
<p><usax:label id="CITY"/> <usax:text id="CITY"/></p>
</usax:current>
<usax:list id="ROWS">
<usax:listHeader><tr><th><usax:label id="NAME"/></th><th><usax:label id="QTY"/></th></tr></usax:listHeader>
<usax:listFree><tr><td><usax:text id="NAME"/></td><td><usax:text id="QTY"/></td></tr></usax:listFree>
</usax:list>
<p><usax:listAppend target="ROWS"/> <usax:button id="SAVE"/></p>
<usax:visible visible="${!empty event.getString('SAVED')}">
<p>保存した内容: <usax:label id="SAVED" text="@resource:SAVED"/></p>
</usax:visible>
<p><a href="~/">最初の画面へ</a></p>
</usax:content>
</usax:contents>
