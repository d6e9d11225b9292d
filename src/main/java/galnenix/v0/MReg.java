/*
 * Reads the attributes of the master's mReg element, keeping each as text and, for numbers, as a
 * parsed long where -1 means missing or invalid. checkTag reports rules M1 to M6 through the
 * validator and must run before aggregation, which derives the report count from the parsed range.
 * The period to compare against is taken from the validator's info at construction and again by
 * setParams.
 */
package galnenix.v0;

import galnenix.ValidatorBonuri;

// Elementul mReg, singurul din master-ul declaratiei A4200.
public class MReg {
  private ValidatorImpl _validator;
  private String _anP;
  private String _lunaP;

  public String _an, _luna, _cif, _idM, _nrRapI, _nrRapF, _tip_amef, _nui, _idData;
  public long _an_f, _luna_f, _nrRapI_f, _nrRapF_f, _nrRapoarte;
  public boolean _nui_ok;

  public MReg(ValidatorImpl validator, Object parent) {
    _validator = validator;
    setParams();
  }

  // perioada data la apelul parseDocument, "0" cand nu e data
  public void setParams() {
    _anP = _validator._info._an;
    _lunaP = _validator._info._luna;
  }

  public void initialization() {
    _an = _luna = _cif = _idM = _nrRapI = _nrRapF = _tip_amef = _nui = _idData = null;
    _an_f = _luna_f = _nrRapI_f = _nrRapF_f = _nrRapoarte = 0;
    _nui_ok = false;
  }

  private String atribut(final String nume, final boolean obligatoriu) {
    String val = _validator.getAttribute(nume);
    if (val == null && obligatoriu)
      _validator.addError(1, "M1", nume, "Lipseste atributul " + nume);
    return val;
  }

  /**
   * Accepts only 1 to 18 digits, so parseLong cannot overflow and signs or spaces are rejected; a
   * missing value returns -1 without an error, since atribut already reported it.
   */
  private long numar(final String nume, final String val) {
    if (val != null && val.matches("\\d{1,18}"))
      return Long.parseLong(val);
    if (val != null)
      _validator.addError(1, "M2", nume, "Atributul " + nume + " nu este numar intreg: " + val);
    return -1;
  }

  private void perioada(final String nume, final long val, final String dat) {
    // Skipped when the value already failed or no period was given; an=2025 against the period
    // 2026 gives M6.
    if (val >= 0 && dat != null && !dat.equals("0") && val != Long.parseLong(dat))
      _validator.addError(1, "M6", nume, "Atributul " + nume + " (" + val + ") difera de perioada declaratiei (" + dat + ")");
  }

  public void checkTag(final int index) {
    _an_f = numar("an", _an = atribut("an", true));
    _luna_f = numar("luna", _luna = atribut("luna", true));
    _cif = atribut("cif", true);
    _idM = atribut("idM", false);
    _nrRapI_f = numar("nrRapI", _nrRapI = atribut("nrRapI", true));
    _nrRapF_f = numar("nrRapF", _nrRapF = atribut("nrRapF", true));
    _tip_amef = atribut("tip_amef", true);
    _nui = atribut("nui", true);
    _idData = atribut("idData", true);
    // Range rules run only on values that parsed, so one bad attribute yields one error, not two.
    if (_luna_f >= 0 && (_luna_f < 1 || _luna_f > 12))
      _validator.addError(1, "M3", "luna", "Luna trebuie sa fie intre 1 si 12: " + _luna);
    if (_nrRapI_f >= 0 && _nrRapF_f >= 0 && _nrRapI_f > _nrRapF_f)
      _validator.addError(1, "M4", "nrRapI", "nrRapI (" + _nrRapI + ") este mai mare decat nrRapF (" + _nrRapF + ")");
    if (_idData != null && !ValidatorBonuri.dataValida(_idData))
      _validator.addError(1, "M5", "idData", "idData nu este o data yyyyMMdd: " + _idData);
    perioada("an", _an_f, _anP);
    perioada("luna", _luna_f, _lunaP);
    _nui_ok = _nui != null && _nui.matches("[A-Za-z0-9]+");
  }

  public void aggregation(final int index) {
    // nrRapI 101 and nrRapF 102 give 2 reports; a missing or reversed range gives 0.
    if (_nrRapI_f >= 0 && _nrRapF_f >= _nrRapI_f)
      _nrRapoarte = _nrRapF_f - _nrRapI_f + 1;
    else
      _nrRapoarte = 0;
  }
}
