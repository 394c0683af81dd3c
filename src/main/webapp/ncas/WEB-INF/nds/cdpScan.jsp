<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>NCAS - Scan CDP</title></head>
<body>
<p><a href="index">Accueil</a></p>
<h1>Scan CDP</h1>
<form method="post" action="cdpscan">
	Réseau (CIDR) ou adresse de départ <input name="cidr" value="127.0.0.1/32">
	Profondeur <input name="deep" value="1" size="2"><br>
<%@ include file="snmpForm.jspf" %>
	Renommer les interfaces :
	<label><input type="checkbox" name="options" value="changeInterfaceNameByIPorName"> vers le nom ou l'adresse du voisin</label>
	<label><input type="checkbox" name="options" value="changeInterfaceNameByCDP"> vers l'identifiant CDP du voisin</label><br>
	<input type="submit" value="Scanner">
</form>
<p><a href="cdpscan?action=deleteScan">Effacer le résultat</a></p>
<%@ include file="discoveryResult.jspf" %>
</body>
</html>
