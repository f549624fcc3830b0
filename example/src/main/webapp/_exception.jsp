<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%!
	private static String escape(Object pmText) {
		return String.valueOf(pmText).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>エラー</title>
</head>
<body>
<h1>エラーが発生しました</h1>
<ul id="USAX_EXCEPTION">
<%
	for (Throwable ex = (Throwable)request.getAttribute("usax.exception"); ex != null; ex = ex.getCause()) {
%><li><%= escape(ex instanceof jp.co.fennera.usax.USAXException ? ((jp.co.fennera.usax.USAXException)ex).getErrorMessage() : ex.getMessage()) %></li>
<%
	}
%></ul>
<p><a href="<%= request.getContextPath() %>/">最初の画面へ</a></p>
</body>
</html>
