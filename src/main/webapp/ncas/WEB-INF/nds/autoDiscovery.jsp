<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>NCAS - Découverte SNMP</title></head>
<body>
<p><a href="index">Accueil</a></p>
<h1>Découverte SNMP</h1>
<form method="post" action="autodiscovery">
	Réseau (CIDR) ou adresse <input name="cidr" value="127.0.0.1/32"><br>
<%@ include file="snmpForm.jspf" %>
	<input type="submit" value="Découvrir">
</form>
<p><a href="autodiscovery?action=deleteScan">Effacer le résultat</a></p>
<%@ include file="discoveryResult.jspf" %>
</body>
</html>
