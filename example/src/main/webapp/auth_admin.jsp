<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://usax/tags" prefix="usax" %>
<usax:contents bean="example.event.AuthAdminEvent" master="/master.html" title="管理画面">
<usax:content id="BODY">
<h1>管理画面</h1>
<p><usax:label id="INFO_USER" text="@context:USER_CODE"/>さん(権限admin、所属sales)が表示しています。</p>
<p><usax:button id="BTN_BACK"/></p>
</usax:content>
</usax:contents>
