<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://usax/tags" prefix="usax" %>
<usax:contents bean="example.event.CheckEvent" master="/master.html" title="確認用">
<usax:content id="BODY">
<p><usax:button id="KEEP" accessKey='<%= request.getParameter("KEY") %>'/> <usax:button id="WAIT"/> <usax:button id="NEXT"/> <usax:button id="CLEAR" type="reset"/></p>
<usax:current id="ADMIN_AREA" visibleAuthority="admin"><p>管理者(admin)へのお知らせ</p></usax:current>
<usax:current id="ADDRESS"><p><usax:label id="CITY"/> <usax:text id="CITY"/></p></usax:current>
</usax:content>
</usax:contents>
