-- Schema of the installation service: the tables and columns that its queries name.
-- Loaded with: psql -v ON_ERROR_STOP=1 -f src/main/resources/schema.sql (it drops and recreates them).
SET client_min_messages = warning;
DROP SCHEMA public CASCADE;
CREATE SCHEMA public;

-- Referentials
CREATE TABLE codes_sandre (champ varchar NOT NULL, code integer NOT NULL, libelle varchar, codereference varchar, PRIMARY KEY (champ, code));
CREATE FUNCTION getSandreLabel(field varchar, value integer) RETURNS varchar AS
    'SELECT libelle FROM codes_sandre WHERE champ = field AND code = value' LANGUAGE sql STABLE;
CREATE TABLE communes (codecommune varchar PRIMARY KEY, nom varchar);
CREATE TABLE intervenants (codeintervenant integer PRIMARY KEY, nom varchar);
CREATE TABLE aep_secteurs (identifiant integer PRIMARY KEY, libelle varchar);
CREATE TABLE aquiferes (codeaquifere integer PRIMARY KEY, libelle varchar);
CREATE TABLE sieau_parametres (parametre varchar NOT NULL, module varchar NOT NULL, valeur varchar, PRIMARY KEY (parametre, module));
CREATE TABLE utilisateurs (login varchar PRIMARY KEY, isadmin varchar, codeintervenant integer);
CREATE TABLE utilisateurs_stations (login varchar NOT NULL, typestation varchar NOT NULL, codestation varchar NOT NULL);
CREATE TABLE contacts (codecontact integer PRIMARY KEY, nom varchar);
CREATE TABLE analyses_parametres (code varchar PRIMARY KEY, nom varchar, libellecourt varchar, libellelong varchar);
CREATE TABLE analyses_parametres_selections (code varchar NOT NULL, codeparametre varchar NOT NULL);
CREATE TABLE inst_activites (codeactivite varchar PRIMARY KEY, codeactivitev2 varchar, libelle varchar, categorieactivite integer);

-- Installations
CREATE TABLE aep_installations_types (typeinstallation integer PRIMARY KEY, libelle varchar, affiche boolean);
CREATE TABLE aep_installations (
    codeinstallation serial PRIMARY KEY, identifiant varchar, nom varchar, typeinstallation integer, codecommune varchar,
    adresse varchar, x double precision, y double precision, typeprojection integer, datemiseenservice date,
    codeexploitation bigint, datereception date, zoneinondable boolean, originedonnees varchar, jobexecutionid integer,
    statut integer, idsecteur integer, codeetat integer, datefin timestamp);
CREATE TABLE lien_installations_intervenants (codeinstallation integer NOT NULL, codeintervenant integer, typeintervenant integer,
    datedebut timestamp, datefin timestamp, referenceinterne varchar);
CREATE TABLE lien_installations_info_geo (codeinstallation integer NOT NULL, parcelle varchar, section varchar);
CREATE TABLE lien_installations_usages (codeinstallation integer NOT NULL, codeusage integer NOT NULL);
CREATE TABLE lien_stations (idstation varchar NOT NULL, typestation integer NOT NULL, idstationliee varchar NOT NULL,
    typestationliee integer NOT NULL, typelien varchar);
CREATE TABLE inst_forages (codeinstallation integer PRIMARY KEY, profondeur double precision, modegisement integer);
CREATE TABLE lien_forages_aquifere (codeinstallation integer NOT NULL, numeroordre integer, codeaquifere integer);
CREATE TABLE inst_captages (codeinstallation integer PRIMARY KEY, debitnominal double precision);
CREATE TABLE inst_obstacles (codeinstallation integer PRIMARY KEY, datevalidite timestamp, codeusage integer, codetype integer,
    codestatut integer, codehauteurchute integer, codevalidite integer, codedispositifecoulement integer, soustypeobstacle integer,
    codefranchissementnaviguation integer, codefranchissementpiscicole integer, codebief integer, hauteurchute double precision,
    bassinversant1 varchar, bassinversant2 varchar, bassinversant3 varchar, bassinversant4 varchar, riviere varchar,
    code_hydro varchar, code_me varchar, ouvragereference varchar, codeelementsmobile integer, notesfranchissement varchar);
CREATE TABLE aep_reseaux (codeinstallation integer PRIMARY KEY, codematiere integer, codenature integer, section double precision,
    longueur double precision);
CREATE TABLE aep_udi (codeinstallation integer PRIMARY KEY, nom varchar);
CREATE TABLE aep_udi_reseaux (codeinstallation integer NOT NULL, codereseau integer NOT NULL);
CREATE TABLE inst_sites_indus (codeinstallation integer PRIMARY KEY, siret varchar, personnel integer, trancheeffectif integer,
    icpe boolean, conventiondeversement boolean, codeactivite varchar, codeactivite2 varchar, codeactivite3 varchar,
    codeactivite4 varchar, categorieactivite integer, statutactivite varchar);
CREATE TABLE inst_activites_declarations (codeinstallation integer NOT NULL);
CREATE TABLE inst_activites_emissions (codeactivite varchar NOT NULL, codeparametre varchar NOT NULL, categorieactivite integer,
    sourcedonnees integer, fluxkgjourentreprise real, fluxkgjouremploye real);
CREATE TABLE inst_step_bassins (idbassin serial PRIMARY KEY, codeinstallation integer NOT NULL, nom varchar);
CREATE TABLE inst_step_bassins_etablissements (codestep integer NOT NULL, idbassin integer, codeinstallation integer NOT NULL);
CREATE TABLE inst_analyses (codeinstallation integer NOT NULL, dateanalyse timestamp, codeproducteur integer, resultat real,
    codeparametre varchar, codeunite varchar, coderemarque varchar, referenceanalyse varchar, commentaireanalyse varchar);
CREATE TABLE inst_evenements (codeinstallation integer NOT NULL, numevenement integer NOT NULL, dateevenement timestamp,
    heureevenement timestamp, typeevenement varchar, commentaire varchar, codecampagne integer, datemaj timestamp, loginmaj varchar,
    PRIMARY KEY (codeinstallation, numevenement));

-- Installation descriptions (written by the imports)
CREATE TABLE inst_batiments (codeinstallation integer PRIMARY KEY, typebatiment integer, surfacebatiment double precision);
CREATE TABLE inst_equipements_detail (codeinstallation integer NOT NULL, codeequipement integer NOT NULL);
CREATE TABLE inst_equipements_electro (codeinstallation integer NOT NULL, numerogroupe integer NOT NULL, nomgroupe varchar,
    debitnominal double precision, hmt double precision, nbpompes double precision, antibelier boolean);
CREATE TABLE inst_equipements (codeinstallation integer PRIMARY KEY, telesurveillance boolean, comptage boolean);
CREATE TABLE inst_electricite_com (codeinstallation integer PRIMARY KEY, hastelegestion boolean, hasalarme boolean,
    typealimentation integer);
CREATE TABLE inst_acces_site (codeinstallation integer PRIMARY KEY, cloture boolean, portail boolean, commentaire varchar);
CREATE TABLE inst_acces_capot (codeinstallation integer PRIMARY KEY, verrouillage boolean, alarme boolean);
CREATE TABLE inst_securite (codeinstallation integer NOT NULL, typesecurite integer NOT NULL, presence boolean);
CREATE TABLE inst_securite_personnel (codeinstallation integer NOT NULL, typesecurite integer NOT NULL, presence boolean);
CREATE TABLE inst_preventions (codeinstallation integer NOT NULL, typeprevention integer NOT NULL, presence boolean);
CREATE TABLE inst_poste_relevage_gc (codeinstallation integer PRIMARY KEY, naturecuve integer, revetementantiacide boolean,
    cotealtidessusposte double precision, coteentreefileau double precision, cotefondcuve double precision,
    profondeur double precision, tropplein boolean, cotetropplein double precision, bassintampon boolean,
    volumebassintampon double precision);
CREATE TABLE inst_poste_relevage_equipements (codeinstallation integer PRIMARY KEY, nbpompes double precision,
    debitnominal double precision, hmt double precision, typedetectionniveau integer);
CREATE TABLE inst_st_pompage_aep (codeinstallation integer PRIMARY KEY, capacitenominale double precision,
    capacitehoraire double precision, arreteautorisation boolean, typeouvrage integer, cotetn double precision);
CREATE TABLE inst_step (codeinstallation integer PRIMARY KEY, datearrete date, dureearrete double precision,
    capacitetraitement double precision, milieurecepteur varchar, equivalenthab double precision, filieretraitementboues integer,
    filiereeliminationboues integer, typerejet integer, filieretraitementeauxusees integer, lagunefinition boolean,
    reutilisationeauusee boolean, unitecurage boolean, unitegraisse boolean, unitevidange boolean, traitementazone boolean,
    traitementphosphore boolean, desinfection boolean, planepandage boolean);
CREATE TABLE inst_step_gc (codeinstallation integer PRIMARY KEY, presencebassintampon boolean, volumebassintampon double precision);
CREATE TABLE inst_step_equipements (codeinstallation integer PRIMARY KEY, mesurevolumeentree integer, mesurevolumesortie integer,
    piezometre boolean);
CREATE TABLE inst_reservoir_gc (codeinstallation integer PRIMARY KEY, typereservoir integer, nbcuves double precision,
    naturecuve integer, revetementcuve integer, volumeutile double precision, volumeincendie double precision,
    cotealtitn double precision, cotealtiradier double precision, cotetropplein double precision, cotecrepine double precision,
    hauteurtour double precision, dispositifremplissage integer);
CREATE TABLE inst_reservoir_equipements (codeinstallation integer PRIMARY KEY, typedetectionniveau integer,
    mesuredebitalimentation integer, mesuredebitmetrique integer);
CREATE TABLE inst_reservoir_zones (codeinstallation integer NOT NULL, typezone integer NOT NULL, codeetat integer);
CREATE TABLE inst_reservoir_securite (codeinstallation integer NOT NULL, typesecurite integer NOT NULL, datederniercontrole date,
    codeetatequipement integer);
CREATE TABLE inst_reservoir_radio (codeinstallation integer PRIMARY KEY, equipement varchar, etatfixations boolean,
    etatetancheite boolean, etatpassagegaine boolean, etatimplantation boolean, commentaires varchar);
CREATE TABLE inst_st_traitement_gestion (codeinstallation integer PRIMARY KEY, capacitenominale double precision,
    capacitehoraire double precision, arreteautorisation boolean, datearrete date, dureearrete double precision,
    autorisationrejet boolean, dateautorisationrejet date, parametrestraites varchar, filieretraitement varchar);

-- Installation campaigns and visits
CREATE TABLE campagnes (codecampagne serial PRIMARY KEY, typestation integer, statut integer, codecontact integer, loginmaj varchar,
    codeintervenant varchar, codegestionnaire integer);
CREATE TABLE campagnes_sites (codecampagne integer NOT NULL, codesite integer NOT NULL, typestation integer);
CREATE TABLE inst_visites (codeinstallation integer NOT NULL, codecampagne integer NOT NULL, statutvisite integer);

-- PGSSE
CREATE TABLE pgsse_enquetes (idenquete bigserial PRIMARY KEY, titre varchar, description varchar);
CREATE TABLE pgsse_questions (idquestion bigserial PRIMARY KEY, idenquete bigint NOT NULL REFERENCES pgsse_enquetes ON DELETE CASCADE,
    idparagraphe bigint, libelle varchar, typequestion varchar, typestation bigint, typeinstallation bigint);
CREATE TABLE pgsse_diagnostics (iddiagnostic bigserial PRIMARY KEY, idenquete bigint NOT NULL, idcollectivite bigint NOT NULL,
    idsecteur bigint, idudi bigint, statut bigint, datemaj timestamp, loginmaj varchar);
CREATE TABLE pgsse_campagnes (codecampagne bigserial PRIMARY KEY,
    iddiagnostic bigint NOT NULL REFERENCES pgsse_diagnostics ON DELETE CASCADE, statut bigint, datedebut timestamp,
    datefin timestamp, datemaj timestamp, loginmaj varchar);
CREATE TABLE pgsse_formulaires (codevisite bigserial PRIMARY KEY,
    codecampagne bigint NOT NULL REFERENCES pgsse_campagnes ON DELETE CASCADE, idenquete bigint, typesite bigint NOT NULL,
    codesite bigint NOT NULL, dateformulaire timestamp, statut bigint, datemaj timestamp, loginmaj varchar);
-- Columns in the field order of Answer, which reads them by position.
CREATE TABLE pgsse_reponses (codedestinataire bigint, typedestinataire bigint, idquestion bigint, reponselong bigint,
    reponsedate timestamp, reponsetext varchar, reponsechoixmultiple varchar, idenquete bigint, reponseboolean boolean,
    idparagraphe bigint, codevisite bigint REFERENCES pgsse_formulaires ON DELETE CASCADE, codecampagne bigint);
CREATE TABLE pgsse_reponses_doc (idenquete bigint, codeinstallation bigint, idquestionlie bigint, nomdocument varchar,
    description varchar, codevisite bigint REFERENCES pgsse_formulaires ON DELETE CASCADE, codecampagne bigint);
CREATE TABLE pgsse_dangers (iddanger bigint NOT NULL, idenquete bigint, typesite bigint, codesite bigint, typelexique bigint,
    situationdangereuse bigint, commentaire varchar, codevisite bigint REFERENCES pgsse_formulaires ON DELETE CASCADE,
    codecampagne bigint, idquestionlie bigint, idparagraphlie bigint, datedefinition timestamp, dateresolution timestamp);
CREATE TABLE pgsse_dangers_doc (idenquete bigint, typesite bigint, codesite bigint, iddanger bigint, nomdocument varchar,
    description varchar, codevisite bigint REFERENCES pgsse_formulaires ON DELETE CASCADE, codecampagne bigint);
