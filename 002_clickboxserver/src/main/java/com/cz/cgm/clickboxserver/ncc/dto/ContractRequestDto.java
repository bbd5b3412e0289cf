/*
 * Mutable holder for contract request data: eleven String properties, each with a getter and a
 * setter that store and return the value unchanged. Nothing is parsed, validated or defaulted, so
 * a new instance has every property null until set.
 */
package com.cz.cgm.clickboxserver.ncc.dto;

public class ContractRequestDto {
    private String ico;
    private String nazev;
    private String sidlo;
    private String emailRegistracni;
    private String tarif;
    private String cena;
    /**
     * The podpis fields are independent strings; nothing here checks that the CN, O and SN values
     * are set together or agree.
     */
    private String podpisPoskytovatel;
    private String podpisUzivatelCN;
    private String podpisUzivatelO;
    private String podpisUzivatelSN;
    private String datum;

    public String getIco() {
        return ico;
    }

    public String getNazev() {
        return nazev;
    }

    public String getSidlo() {
        return sidlo;
    }

    public String getEmailRegistracni() {
        return emailRegistracni;
    }

    public String getTarif() {
        return tarif;
    }

    public String getCena() {
        return cena;
    }

    public String getPodpisPoskytovatel() {
        return podpisPoskytovatel;
    }

    public String getPodpisUzivatelCN() {
        return podpisUzivatelCN;
    }

    public String getPodpisUzivatelO() {
        return podpisUzivatelO;
    }

    public String getPodpisUzivatelSN() {
        return podpisUzivatelSN;
    }

    public String getDatum() {
        return datum;
    }

    /**
     * Setters accept null or empty strings and overwrite any earlier value without checks.
     */
    public void setIco(final String ico) {
        this.ico = ico;
    }

    public void setNazev(final String nazev) {
        this.nazev = nazev;
    }

    public void setSidlo(final String sidlo) {
        this.sidlo = sidlo;
    }

    public void setEmailRegistracni(final String emailRegistracni) {
        this.emailRegistracni = emailRegistracni;
    }

    public void setTarif(final String tarif) {
        this.tarif = tarif;
    }

    /**
     * cena is kept as text, so no number parsing or rounding happens on the way in or out.
     */
    public void setCena(final String cena) {
        this.cena = cena;
    }

    public void setPodpisPoskytovatel(final String podpisPoskytovatel) {
        this.podpisPoskytovatel = podpisPoskytovatel;
    }

    public void setPodpisUzivatelCN(final String podpisUzivatelCN) {
        this.podpisUzivatelCN = podpisUzivatelCN;
    }

    public void setPodpisUzivatelO(final String podpisUzivatelO) {
        this.podpisUzivatelO = podpisUzivatelO;
    }

    public void setPodpisUzivatelSN(final String podpisUzivatelSN) {
        this.podpisUzivatelSN = podpisUzivatelSN;
    }

    /**
     * datum is stored exactly as given; any date format is left to the code that fills and reads
     * it.
     */
    public void setDatum(final String datum) {
        this.datum = datum;
    }
}
