<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%
	// Page d'accueil : les attributs viennent de IndexServlet (/index)
	if (request.getAttribute("isClapiInitialized") == null) {
		response.sendRedirect("index");
		return;
	}
%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>NCAS</title></head>
<body>
<h1>NCAS</h1>
<p>
	<a href="centreonsettings">Centreon</a> | <a href="generalsettings">Général</a> | <a href="maintenance">Maintenance</a> |
	<a href="nagios">Outils Nagios</a> | <a href="nagiosnotification">Notifications</a> | <a href="centreonlookup">Supervision</a> |
	<a href="centreonexport">Export CLAPI</a> | <a href="centreonimport">Import Centreon</a> | <a href="autodiscovery">Découverte SNMP</a> |
	<a href="cdpscan">Scan CDP</a> | <a href="excelscan">Scan Excel</a> | <a href="excelgenericimport">Import Excel générique</a> |
	<a href="gencollector">Collecteurs génériques</a> | <a href="reporting">Rapports</a> | <a href="itopsync">Synchro iTop</a> |
	<a href="portalsignin">Import portail</a>
</p>

<h2>Services</h2>
<table border="1">
	<tr><td>Base Centreon</td><td>${isMysqlCentreonInitialized}</td></tr>
	<tr><td>Base Centstorage</td><td>${isMysqlCentstorageInitialized}</td></tr>
	<tr><td>CLAPI</td><td>${isClapiInitialized}</td></tr>
	<tr><td>Serveur client</td><td>${isClientServerRunning}</td></tr>
	<tr><td>Collecteur</td><td>${isCollectControllerRunning} (actif : ${collectControllerActive})</td></tr>
	<tr><td>Dernière mise à jour</td><td>${collectControlleLastUpdate} (${collectControllerUpdateTime})</td></tr>
	<tr><td>Scan des routeurs</td><td>${isRouterScanControllerRunning}</td></tr>
	<tr><td>Moteur</td><td>${isNagiosRunning}</td></tr>
	<tr><td>Centcore</td><td>${isCentCoreRunning}</td></tr>
	<tr><td>Centstorage</td><td>${isCentStorageRunning}</td></tr>
</table>

<h2>Système</h2>
<p>Charge ${systemLoadAverage} sur ${availableProcessors} processeurs</p>
<p>Système : <span id="system"></span></p>
<p>Disques : <span id="storage"></span></p>
<script>
	function load(data) {
		fetch("index?data=" + data).then(function (r) { return r.json(); }).then(function (json) {
			var text = "";
			for (var key in json) {
				var v = json[key];
				text += key + " " + (v !== null && typeof v === "object" ? Math.round(v.percent) : v) + "% ";
			}
			document.getElementById(data).textContent = text;
		});
	}
	load("system");
	load("storage");
	setInterval(function () { load("system"); load("storage"); }, 10000);
</script>
</body>
</html>
