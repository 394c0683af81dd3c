<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="java.util.Map, java.net.URLEncoder, fr.pelsator.nds.ncas.session.ReportingConfiguration" %>
<%
	Map<String, ReportingConfiguration> reportings = (Map<String, ReportingConfiguration>) request.getAttribute("reportingConfiguration");
	Map<String, Map<String, String>> lists = (Map<String, Map<String, String>>) request.getAttribute("reportingLists");
%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>NCAS - Rapports</title></head>
<body>
<p><a href="index">Accueil</a></p>
<h1>Rapports</h1>
<p style="color: red">${errorMessage}</p>
<table border="1">
	<tr><th>Nom</th><th>Type</th><th>Période</th><th>Déclencheur</th><th>Groupes</th><th>Destinataires</th><th>Rapports</th><th></th></tr>
<%
	if (reportings != null) {
		for (ReportingConfiguration r : reportings.values()) {
			String id = URLEncoder.encode(r.getName(), "UTF-8");
%>
	<tr><td><%= r.getName() %><br><%= r.getDescription() %></td><td><%= r.getType() %></td><td><%= r.getPeriod() %></td>
		<td><%= r.getTrigger() %> <%= r.getCronExpression() %></td><td><%= String.join("<br>", r.getHostgroupList()) %></td><td><%= r.getSmtpDestination() %></td>
		<td>
<%
			if (lists != null && lists.get(r.getName()) != null) {
				for (Map.Entry<String, String> f : lists.get(r.getName()).entrySet()) {
					String report = URLEncoder.encode(f.getValue(), "UTF-8");
%>
			<%= f.getKey() %> <% if (f.getValue().endsWith(".xml")) { %><a href="reporting?action=view&id=<%= id %>&report=<%= report %>">voir</a> <% } %><% if (f.getValue().endsWith(".xml") || f.getValue().endsWith(".docx")) { %><a href="reporting?action=download&id=<%= id %>&report=<%= report %>">télécharger</a><% } %><br>
<%
				}
			}
%>
		</td>
		<td><form method="post" action="reporting"><input type="hidden" name="id" value="<%= r.getName() %>"><button name="action" value="execute">Exécuter</button> <button name="action" value="delete">Supprimer</button></form></td></tr>
<%
		}
	}
%>
</table>

<h2>Ajouter</h2>
<form method="post" action="reporting">
	<input type="hidden" name="action" value="add">
	Nom <input name="name"> Description <input name="description"><br>
	Type <select name="type">
<%	for (Object t : (Object[]) request.getAttribute("REPORTINGJOBTYPE")) { %>		<option><%= t %></option>
<%	} %>	</select>
	Période <select name="period">
<%	for (Object t : (Object[]) request.getAttribute("REPORTINGPERIOD")) { %>		<option><%= t %></option>
<%	} %>	</select>
	Déclencheur <select name="trigger">
<%	for (Object t : (Object[]) request.getAttribute("REPORTINGTRIGGER")) { %>		<option><%= t %></option>
<%	} %>	</select>
	Cron <input name="cronExpression" value="0 0 1 * * ?"><br>
	Groupes d'hôtes (un par ligne)<br><textarea name="hostgroups" rows="4" cols="40"></textarea><br>
	De <input name="smtpFrom"> À <input name="smtpDestination"> Sujet <input name="smtpSujet"><br>
	Serveur SMTP <input name="smtpServer"> Port <input name="smtpPort" value="25"> Utilisateur <input name="smtpUsername"> Mot de passe <input type="password" name="smtpPassword"><br>
	<input type="submit" value="Ajouter">
</form>
</body>
</html>
