#!/usr/bin/perl
# Lit la valeur d'un OID et rend l'état du premier cas dont l'expression régulière la reconnaît.
# Un cas s'écrit "expression=ETAT" (OK, WARNING, CRITICAL ou UNKNOWN) ; les cas sont séparés par -l.
# check_pelsator_snmp_regex.pl -H hôte -o oid -l ' , ' --cases-str "^1$=OK , ^2$=CRITICAL" -v 2c -C communauté
#   [-u utilisateur v3 --authprotocol MD5|SHA --password pass --privprotocol DES|AES --privpassword pass] [-P port]
use strict;
use warnings;
use Getopt::Long;

my ($host, $oid, $separator, $cases, $version, $community, $user, $authproto, $authpass, $privproto, $privpass) = ('', '', ' , ', '', '2c', 'public', '', '', '', '', '');
my $port = 161;
GetOptions('H=s' => \$host, 'o=s' => \$oid, 'l=s' => \$separator, 'cases-str=s' => \$cases, 'v=s' => \$version,
	'C=s' => \$community, 'u=s' => \$user, 'authprotocol=s' => \$authproto, 'password=s' => \$authpass,
	'privprotocol=s' => \$privproto, 'privpassword=s' => \$privpass, 'P=i' => \$port);
if ($host eq '' || $oid eq '') {
	print "UNKNOWN - usage: -H host -o oid --cases-str cases\n";
	exit 3;
}
$version = '2c' if $version eq '2';
my @cmd = ('snmpget', '-v', $version, '-Oqv');
if ($version eq '3') {
	push @cmd, '-l', ($privpass ne '' ? 'authPriv' : 'authNoPriv'), '-u', $user, '-a', $authproto, '-A', $authpass;
	push @cmd, '-x', $privproto, '-X', $privpass if $privpass ne '';
} else {
	push @cmd, '-c', $community;
}
push @cmd, "$host:$port", $oid;
open(my $snmp, '-|', @cmd) or do { print "UNKNOWN - can't run snmpget\n"; exit 3; };
my $value = join('', <$snmp>);
close($snmp);
chomp $value;
$value =~ s/^"|"$//g;
if ($? != 0 || $value =~ /^No Such/) {
	print "UNKNOWN - SNMP : $value\n";
	exit 3;
}
my %codes = (OK => 0, WARNING => 1, CRITICAL => 2, UNKNOWN => 3);
foreach my $case (split(/\Q$separator\E/, $cases)) {
	next unless $case =~ /^\s*(.*)=(\w+)\s*$/;
	my ($regex, $state) = ($1, uc($2));
	if (exists $codes{$state} && $value =~ /$regex/) {
		print "$state - $value\n";
		exit $codes{$state};
	}
}
print "UNKNOWN - $value matches no case\n";
exit 3;
