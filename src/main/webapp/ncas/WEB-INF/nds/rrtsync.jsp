<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="java.util.Map" %>
<%
	Map<String, Boolean> imported = (Map<String, Boolean>) request.getAttribute("imported");
	Map<String, String> reasons = (Map<String, String>) request.getAttribute("importedReasons");
%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>NCAS - Synchronisation RRT</title></head>
<body>
<p><a href="index">Accueil</a></p>
<h1>Synchronisation RRT</h1>
<form method="post" action="rrtsync">
	<label><input type="checkbox" name="simulation" checked> Simulation</label>
	<input type="submit" value="Synchroniser">
</form>
<h2>${title}</h2>
<p>${message}</p>
<table border="1">
	<tr><th>Élément</th><th>Importé</th><th>Raison</th></tr>
<%
	if (imported != null) {
		for (Map.Entry<String, Boolean> e : new java.util.TreeMap<String, Boolean>(imported).entrySet()) {
%>
	<tr><td><%= e.getKey() %></td><td><%= e.getValue() ? "oui" : "non" %></td><td><%= reasons.get(e.getKey()) %></td></tr>
<%
		}
	}
%>
</table>
</body>
</html>
