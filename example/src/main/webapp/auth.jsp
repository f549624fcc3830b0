<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://usax/tags" prefix="usax" %>
<usax:contents bean="example.event.AuthEvent" master="/master.html" title="サインイン">
<usax:content id="BODY">
<p>ユーザー <usax:label id="INFO_USER" text="@context:USER_CODE"/>
 言語 <usax:label id="INFO_LANGUAGE" text="@context:LANGUAGE"/>
 国 <usax:label id="INFO_COUNTRY" text="@context:COUNTRY"/>
 IP <usax:label id="INFO_CLIENT_IP" text="@context:CLIENT_IP"/></p>
<p><usax:label id="GUEST_NOTE" visibleAuthority="guest"/>
<usax:label id="SALES_NOTE" visibleGroupAuthority="sales"/>
<usax:label id="OTHER_NOTE" disableGroupAuthority="sales"/></p>
<p><usax:label id="USER_CODE"/> <usax:text id="USER_CODE"/></p>
<p><usax:label id="AUTHORITY"/> <usax:text id="AUTHORITY"/></p>
<p><usax:label id="GROUP"/> <usax:text id="GROUP"/></p>
<p><usax:button id="SIGNIN"/> <usax:button id="SIGNOUT" disableAuthority="guest"/> <usax:button id="ADMIN" visibleAuthority="admin"/></p>
<p><usax:label id="MEMO"/> <usax:text id="MEMO" updateAuthority="admin"/></p>
<p><usax:label id="BUDGET"/> <usax:text id="BUDGET" updateGroup="sales:manager"/></p>
<p><a href="~/">最初の画面へ</a></p>
</usax:content>
</usax:contents>
