// Example host, standing in for the program that loads declaration validators:
// Validare <settings> <declaration file> <error file> [extrage]
package dec;

import galnenix.v0.ValidatorImpl;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Validare {
  public static void main(String[] args) throws Exception {
    Params.load(args[0]);
    ValidatorImpl validator = new ValidatorImpl();
    Info info = validator._info;
    info._decId = Long.parseLong(Params.getProperty("decId", "0"));
    info._libPath = Params.getProperty("libPath");
    info._rootPath = Params.getProperty("rootPath");
    if (args.length > 3 && args[3].equals("extrage"))
      validator._extractValuesFlag = 1;
    int ret = validator.parseDocument("A4200", args[1], args[2], Integer.parseInt(Params.getProperty("an", "0")),
                                      Integer.parseInt(Params.getProperty("luna", "0")), "L");
    System.out.println("rezultat=" + ret);
    System.out.print(new String(Files.readAllBytes(Paths.get(args[2])), "UTF-8"));
    for (Field camp : Info.class.getFields())
      System.out.println(camp.getName() + "=" + camp.get(info));
    for (String cheie : info._valori.keySet())
      System.out.println(cheie + "=" + info.getValue(cheie));
    System.exit(ret);
  }
}
