<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>NCAS - Général</title></head>
<body>
<p><a href="index">Accueil</a></p>
<h1>Paramètres généraux</h1>
<p>${message}</p>

<h2>Collecteur</h2>
<form method="post" action="generalsettings">
	Nom <input name="collectorName" value="${conf.collectorName}"> Préfixe <input name="collectorPrefix" value="${conf.collectorPrefix}"><br>
	Mail de l'administrateur <input name="collectorAdminMail" value="${conf.collectorAdminMail}">
	Fréquence (s) <input name="collectorFrequency" value="${conf.collectorFrequency}"><br>
	<input type="submit" name="collector" value="Enregistrer">
</form>

<h2>Serveur</h2>
<form method="post" action="generalsettings" enctype="multipart/form-data">
	Port <input name="serverPort" value="${conf.serverPort}"><br>
	Keystore (JKS) <input type="file" name="fichier"> (actuel : ${conf.serverKeystore})<br>
	Mot de passe du keystore <input type="password" name="serverKeystorePass"> Mot de passe de la clé <input type="password" name="serverKeyPass"><br>
	<input type="submit" name="server" value="Enregistrer">
</form>

<h2>Webservices</h2>
<form method="post" action="generalsettings">
	Port SOAP <input name="webServicePort" value="${conf.webServicePort}"> (${conf.webServiceUrl})
	Port REST SSL <input name="webServiceSSLPort" value="${conf.webServiceSSLPort}"><br>
	<input type="submit" name="webservice" value="Enregistrer">
</form>

<h2>SMTP</h2>
<form method="post" action="generalsettings">
	Serveur <input name="smtpServer" value="${conf.smtpServer}"> Port <input name="smtpPort" value="${conf.smtpPort}"><br>
	Utilisateur <input name="smtpUsername" value="${conf.smtpUsername}"> Mot de passe <input type="password" name="smtpPassword" value="${conf.smtpPassword}"><br>
	Expéditeur <input name="smtpFrom" value="${conf.smtpFrom}"> Destinataire <input name="smtpDestination" value="${conf.smtpDestination}">
	Sujet <input name="smtpSujet" value="${conf.smtpSubject}"><br>
	<input type="submit" value="Enregistrer">
</form>
</body>
</html>
