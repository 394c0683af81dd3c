<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="java.util.Map, fr.pelsator.nds.ncas.session.*" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>NCAS - Collecteurs génériques</title></head>
<body>
<p><a href="index">Accueil</a></p>
<h1>Collecteurs génériques</h1>
<p style="color: red">${errorMessage}</p>
<table border="1">
	<tr><th>Nom</th><th>Type</th><th>Déclencheur</th><th>Cron</th><th>Requête</th><th>Base</th><th>Hôte</th><th>Groupe</th><th></th></tr>
<%
	Map<String, AbstractGenericCollectorConfiguration> collectors = (Map<String, AbstractGenericCollectorConfiguration>) request.getAttribute("genericCollectorConfiguration");
	if (collectors != null) {
		for (AbstractGenericCollectorConfiguration c : collectors.values()) {
			SQLJobConfiguration sjc = c instanceof SQLJobConfiguration ? (SQLJobConfiguration) c : new SQLJobConfiguration();
%>
	<tr><td><%= c.getName() %></td><td><%= c.getType() %></td><td><%= c.getTrigger() %></td><td><%= c.getCronExpression() %></td>
		<td><%= sjc.getSqlQuery() %></td><td><%= sjc.getUser() %>@<%= sjc.getAddress() %>:<%= sjc.getPort() %>/<%= sjc.getDatabase() %></td>
		<td><%= sjc.getHostname() %></td><td><%= sjc.getHostgroupname() %></td>
		<td><form method="post" action="gencollector"><input type="hidden" name="action" value="delete"><input type="hidden" name="id" value="<%= c.getName() %>"><input type="submit" value="Supprimer"></form></td></tr>
<%
		}
	}
%>
</table>

<h2>Ajouter</h2>
<form method="post" action="gencollector">
	<input type="hidden" name="action" value="add">
	Nom <input name="name"> Description <input name="description"><br>
	Type <select name="type">
<%	for (Object t : (Object[]) request.getAttribute("GCOLLECTORJOBTYPE")) { %>		<option><%= t %></option>
<%	} %>	</select>
	Déclencheur <select name="trigger">
<%	for (Object t : (Object[]) request.getAttribute("GCOLLECTORTRIGGER")) { %>		<option><%= t %></option>
<%	} %>	</select>
	Cron <input name="cronExpression" value="0 0/5 * * * ?"><br>
	Requête <input name="query" size="80"><br>
	Adresse <input name="address" value="127.0.0.1"> Port <input name="port" value="3306"> Base <input name="database">
	Utilisateur <input name="user"> Mot de passe <input type="password" name="password"><br>
	Hôte <input name="id"> Groupe <input name="group"><br>
	<input type="submit" value="Ajouter">
</form>
</body>
</html>
