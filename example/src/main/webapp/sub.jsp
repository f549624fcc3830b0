<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://usax/tags" prefix="usax" %>
<usax:contents bean="example.event.SubListEvent" master="/master.html" title="作業一覧">
<usax:content id="BODY">
<usax:list id="TASKS">
<usax:listCustom id="NAME"><usax:label id="NAME" text="@resource:NAME"/></usax:listCustom>
<usax:listCustom id="STATE"><usax:label id="STATE" text="@resource:STATE"/></usax:listCustom>
<usax:listCustom id="DONE"><usax:button id="DONE"/></usax:listCustom>
<usax:listCustom id="NOTES"><usax:list id="NOTES"><usax:listCustom id="NOTE"><usax:text id="NOTE"/></usax:listCustom></usax:list><usax:listAppend target="NOTES"/></usax:listCustom>
</usax:list>
<p><a href="~/">最初の画面へ</a></p>
</usax:content>
</usax:contents>
