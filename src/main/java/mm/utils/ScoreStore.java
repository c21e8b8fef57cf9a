package mm.utils;

import javax.microedition.rms.RecordStore;

public class ScoreStore {

  private RecordStore store = null;

  public ScoreStore() {
    try {
      store = RecordStore.openRecordStore("record", true);
      // Defaults are written only into an empty store. A store that already has records keeps its
      // values.
      if (store.getNumRecords() == 0) {
        appendRecord("99");       //vidas
        appendRecord("1");        //fase
        appendRecord("1");        //maximo nivel descargado

        /**
         * 60
         * __
         * 50
         * __
         * 40
         * __
         * 30
         * __
         * 20
         * __
         * 10
         * __
         */
        appendRecord("60"); //puntuacion maxima
        appendRecord("___"); //jugador
        appendRecord("50"); //puntuacion maxima
        appendRecord("___"); //jugador
        appendRecord("40"); //puntuacion maxima
        appendRecord("___"); //jugador
        appendRecord("30"); //puntuacion maxima
        appendRecord("___"); //jugador
        appendRecord("20"); //puntuacion maxima
        appendRecord("___"); //jugador
        appendRecord("10"); //puntuacion maxima
        appendRecord("___"); //jugador
      }

    } catch (Exception rs) {
      System.out.println(rs.toString());
    }
  }

  private void appendRecord(String record) {
    byte[] data = record.getBytes();
    try {
      store.addRecord(data, 0, data.length);
    } catch (Exception e) {
      System.err.println(e.toString());
    }
    data = null;
    System.gc();
  }

  public void writeRecord(int n, String record) {
    byte[] data = record.getBytes();
    try {
      store.setRecord(n, data, 0, data.length);
    } catch (Exception e) {
      System.err.println(e.toString());
    }
    data = null;
    System.gc();
  }

  public String readRecord(int n) {
    // Records longer than 30 bytes cannot be read. If a read fails, the method returns an empty
    // string.
    byte[] data = new byte[30];
    int length = 0;
    try {
      length = store.getRecord(n, data, 0);
    } catch (Exception e) {
      System.err.println("read record " + n + " " + e.toString());
    }
    return new String(data, 0, length);
  }

  public void close() {
    try {
      store.closeRecordStore();
    } catch (Exception e) {
      System.err.println(e.toString());
    }
    store = null;
    System.gc();
  }

  //Propiedades
  
  // Si en la primera posicion se guarda el numero de MonkeyS y
  // en la segunda se guarda el numero de nivel maxima alcanzado,
  public byte getByte(byte i) {
    // The value is stored as decimal text, so the record must hold a parseable number.
    return Integer.valueOf(readRecord(i)).byteValue();
  }

  public void setByte(byte i, byte value) {
    writeRecord(i, String.valueOf(value));
  }
  
  //Si guardamos un valor booleanao, se guarda el valor 1 y 0.
  public boolean getBoolean(byte i) {
    // Only a stored "1" counts as true. Any other number reads as false.
    if (Integer.valueOf(readRecord(i)).intValue() == 1) {
      return true;
    }
    return false;
  }
  
  public void setBoolean(byte i, boolean flag) {
    if(flag)
      writeRecord(i, "1");
    else
      writeRecord(i, "0");
  }

  //METODO HALL OF FAME
  // De la posicion 4 en adelante nos encontramos guardados los top 5
  // el top 5 tiene al jugador SCORE y NAME
  
  public int findRank(int puntos) {
    for (int i = 0; i < 5; i++) {
      // The comparison is strict, so a tying score ranks below the existing entry. Returns -1 when
      // no rank 0 to 4 is beaten.
      if (puntos > Integer.valueOf(readScore(i)).intValue()) {
        return i;
      }
    }
    return -1;
  }

  public void insertScore(String name, int puntos) {
    int rank = findRank(puntos);
    if (rank == -1) {
      return;
    }
    // Entries are shifted down from the bottom so that none is overwritten before it is copied.
    // The old rank-4 entry is dropped.
    for (int i = 4; i > rank; i--) {
      writeScore(i, Integer.valueOf(readScore(i - 1)).intValue());
      writeName(i, readName(i - 1));
    }
    writeScore(rank, puntos);
    writeName(rank, name);
  }

  public String readScore(int n) {
    // Rank n maps to record 4 + 2n. For example, rank 0 is record 4 and rank 4 is record 12. Names
    // use the next record.
    return readRecord(3 + n * 2 + 1);
  }

  public String readName(int n) {
    return readRecord(3 + n * 2 + 2);
  }

  public void writeScore(int n, int puntos) {
    writeRecord(3 + n * 2 + 1, String.valueOf(puntos));
  }

  public void writeName(int n, String name) {
    writeRecord(3 + n * 2 + 2, name);
  }
}
