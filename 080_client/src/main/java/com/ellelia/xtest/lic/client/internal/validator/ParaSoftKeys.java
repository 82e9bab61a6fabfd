/*
 * Looks up the ToolKey registered for a license feature's tool id, major number and minor number
 * in a fixed table of key strings held in a private static array. The one public method,
 * getToolKey, scans the table from the start and returns the first entry whose three numbers all
 * equal the feature's, or null when none does. Class initialization fills the table before any
 * static call can run, so the array being declared below the method does not matter. Nothing in
 * this class writes to the table after that, so every caller gets back the same shared entries.
 */
package com.ellelia.xtest.lic.client.internal.validator;

/**
 * The class is final and its constructor is private, so it can only be used through its static
 * lookup. Its only state is the key table, which is built once and is never reassigned.
 */
public final class ParaSoftKeys {

  // no instances
  private ParaSoftKeys() {
  }

  /**
   * Returns the table entry for the feature's exact (tool id, major, minor) triple, or null if the
   * table has no such entry. The license argument must not be null: the table is never empty, so
   * the first pass of the loop calls license.getToolId() and a null argument throws
   * NullPointerException. The returned object is the table's own element, not a copy, so every
   * caller asking for the same version gets the same instance. The cost grows with the table size,
   * because each call is a plain linear scan with no index or cache.
   */
  public static ToolKey getToolKey(Feature license) {
    // Entries are visited in declaration order, and that order is not sorted by tool id. For
    // example, tool ids 44 and 45 come before 33. So the loop cannot stop early on a range check;
    // it ends only on a match or after the last element. A new entry can go anywhere in the array
    // without changing any lookup result, unless it repeats a triple that already exists.
    for(final ToolKey element : _PUBLIC_KEYS) {
      // All three numbers must match exactly; there is no fallback to a nearby version. Example: a
      // feature with tool id 5, major 10 and minor 1 passes over the entries (5,10,0) and (5,10,2)
      // without matching, finds no (5,10,1) entry anywhere, and the method returns null. A feature
      // with (39,10,3) matches the entry declared with those same three numbers and returns it. A
      // large major value such as 2020 is compared the same way as small ones.
      if((license.getToolId() == element.getToolId()) && (license.getMajor() == element.getMajor())
          && (license.getMinor() == element.getMinor())) {
        // The first match wins. If two entries ever shared the same triple, the later one could
        // never be returned, so each (tool id, major, minor) triple should appear only once in the
        // table.
        return element;
      }
    }
    // Reached only when no entry matched all three numbers, so a null result means the table holds
    // no key for that feature's version. Callers have to check for null before using the result,
    // because nothing here throws or substitutes a default entry.
    return null;
  }

  /**
   * Private storage for public keys.
   */
  private final static ToolKey[] _PUBLIC_KEYS = new ToolKey[] {

      // client keys

      // jtest
      new ToolKey( 0, 6, 0, // 0x00000600
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAMJQQ8H19ab/HxBrnwAoMq3CrpxrA1jwQSAS7CX1LDuYk5pep2HF5UX" +
              "YPZjyN6UzzsKMJ22LW9vtg04mJ3XKtycCARE="),
      new ToolKey( 0, 6, 1, // 0x00000601
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAPKRujlYE4lfyii9A1Oq4BONJrej3z9//F5OIa20XJXRsu6HA26fpK5" +
              "72r1ttzvtQFIkaBWCeOATsAWPXHBihYkCARE="),
      new ToolKey( 0, 7, 0, // 0x00000700
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBALoOD6TbcA6aXSObEzKl9HPWbI2QU5XclIWjFmz4SQpQvbjWMzRzPOq" +
              "j1+MrNJJz1n0qkIGbNTxluBGLWyTen5ECARE="),
      new ToolKey( 0, 7, 1, // 0x00000701
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAKWhmAo0yXMR04/7qxUdVSuwXLc6XNSbahLjo3VFS+4W+KM2eGRBLKH" +
              "jubUOWFeO80IG5ZsgnPJyUd3jynV4jNUCARE="),

      // contest
      new ToolKey( 2, 4, 0, // 0x00020400
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBALyP3jvS1g6XCevjZULv+eYf9beybHrtffUEQezE577+8CiQUDAV569" +
              "X4VDO/x5ojwoEmwzlX3Q53vGPaLoaqY0CARE="),
      new ToolKey( 2, 4, 1, // 0x00020401
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAL2wKCGElUQ1dTTD/56RSEDPEpM3l+0cgxMvbvmqmU17lkaUt1w/PQm" +
              "N/Kl3vbFoEWQtR3+6Gd1GUF+pxYcPmH0CARE="),
      new ToolKey( 2, 4, 2, // 0x00020402
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAO6hT4tYSUKYOFui11S1vHmnEu9cryuM3f07bpcgAhkoz9EaheDxTWl" +
              "pz9DeAuJQrRx/hnP1elLKn+/av51qgQECARE="),
      new ToolKey( 2, 4, 3, // 0x00020403
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBANlMqCyUp3uPRSC6yiYTmYvS24gn5Bd2AGdq6tf5QLRpL9AuvMcrSKc" +
              "ZT5g2/j7z38xkO4SOgHyskXBe9qMG+A0CARE="),
      
      // xtest/jemmy
      new ToolKey(2, 5, 0, // 0x00020500
      "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAMbKOHqRoYM8z3tm+XI8P44hXz6rNLZkdeYSXBlePN83YWaj5iw9zbPvcmcNZga60CkS7uBcgaaQNA/zaV09onUCARE="),

      // normalizer
      new ToolKey( 5, 4, 0, // 0x00050400
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBANmiB/F644aOChvLpofXFOqPSrzlzAs+95AgCl7CQYG2/vaH/lVvDC0" +
              "l45XIOAMgTNFzf7l+R728DfnCBiMuYH8CARM="),
      new ToolKey( 5, 4, 1, // 0x00050401
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBANpZDHe29SAlNOy2SYom1YYDCr782rBYfgQ/AlUUzsdq8RGLck4N6ek" +
              "NBYtrXSN1TYZgBz1PzD5QD9RKnYEaD2cCARE="),
      new ToolKey( 5, 4, 2, // 0x00050402
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAKLNMNXxD5E5UBQaysYv5+Ckx8Re1ug6v6Tm2UFvwOqfd3uxm5aXRTX" +
              "W44y+DVEk++esL5i5JG+Rth/U2UW8J6cCARE="),
      new ToolKey( 5, 4, 5, // 0x00050405
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAN9NsrWXFDXS98MGbwO8/Zc6DneJXid7ggnz95v8Ghbw4C6923DpbZb" +
              "m+L2tjEnQ4B92WibiypK+YBzswxG1joECARE="),
      
      // antiviper
      new ToolKey( 5, 5, 0, // 0x00050500
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAJ3Eq5F/AL4tADz7nomwDBlmR8durgLR8i3eRKEni4+bWCXXbWdpTxh" +
              "Cop4rc6cXdNLfHX2ACwz5jVzQoEZ4fRsCARE="),
      
      // alerter
      new ToolKey( 5, 6, 0, // 0x00050600
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBALQSoHDsMkZXwswi6zyDuYLHOsDr3i4J4e4nFDo9FdkjcCpiaW/5Hq+" +
              "zvZcbrfKIfZhh7PdMagsZdL4iZp0NP3cCARE="),

      // securer
      new ToolKey( 5, 7, 0, // 0x00050700
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAMeFZvffVut1GgcWj6L9D4K5qTzGxfClpvcOSBpDDVsXj7kiOY4FH0I" +
              "FGcFu+/9L2OlAqMK0tOFyqi6JPgO1VIsCARE="),

      // reporter
      new ToolKey( 5, 8, 0, // 0x00050800
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBALv7JrpE4VtnnrMcAdyNr5LYJPxqIcnZ47dyGBDLqw7Wbq18OaXJqI5" +
              "+CJCU9mlJcf6ZpkFyD2Y3RFVGCfhbkpUCARM="),

      // webtester
      new ToolKey( 5, 9, 0, // 0x00050900
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAMAxpbAFyBqe/DgkpOS7ZAC5r4sY4iLf+E00lNojvdDr5FysM/CFL+J" +
              "R3IPiYY33i8aV1PC6TzGiDATCG6Q/1TECARE="),
      new ToolKey( 5, 9, 1, // 0x00050901
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBALyJEkCxEiHq5US0EbMqxIRmsx0AlFEgngWgB7CBEUyIyAIUZniKPsa" +
              "tnah2WFGZwLcHu6U0vLgxi6Ju/uO/ofECARE="),
      new ToolKey( 5, 9, 2, // 0x00050902
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBANPU4b3yc4X0OQc+vJ+Ts8xD1XqZ1DkNYri3dsP9dK0CZcGqht0ByfY" +
              "SioW3niUVWRB+2mt7+Y8WitTP+jYntpkCARM="),
      new ToolKey( 5, 9, 3, // 0x00050903
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAKaZOYa8Yro27qDKYhpf2d0yA+KmnDJ5sCleEqTEtVoUB3WYlKS+dmf" +
              "HD5JyhvO/PKgpYN/xCPrfffA/vcxcvisCARE="),
      new ToolKey( 5, 9, 4, // 0x00050904
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBALDuF4v/xgxOFjsnJF8jOyiNM3qR55bR7MYUKST6GpQeqxBz3s6Ph9h" +
              "Q5iL0EKwlLCfEoOQWUajrRHzJb7leTMMCARE="),
      new ToolKey( 5, 9, 5, // 0x00050905
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAI7VLlgmoe1tD86ZV4PcV1PtIPcRwjH5wvtyQJja2cDTYsdr0ys1eSt" +
              "o3HSvgguZkfKX/Ofjqm730mXEJMYtMv8CARE="),
      new ToolKey( 5, 10, 0, // 0x00050a00
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAJ2m/YkeHiSxLE0xOLOf+1JNjH8i56tRPe7aHTrYdrYlC3ox0CADeuq" +
              "rniiBKc69M2zaQyhkKsRBQ+UHMkrPb+8CARE="),
      new ToolKey( 5, 10, 2, // 0x00050a02
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAMr90Ru4Q2X83dG3KTA4Sy0gx19LVZoHTsMVq8kxHcpVWv7oeYUKSew" +
              "+6Xl8Ztd05XU0aBNwoFAo3Gxz/sPyxqUCARE="),
      new ToolKey( 5, 10, 3, // 0x00050a03
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAJ0NOg+SY5yEYgaBH8bD1IEN5Eo4MWTCaU4CUXYAnkOQOgZFHUo/FtaJ" +
              "B5hpsIANCja2InOU8k0bKjayLv8hP/cCARE="),
      new ToolKey( 5, 10, 4, // 0x00050a04
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAM13jYj5sPOcVZiOdAeJDC2DiLsv1Atgla25wYaPZUcQVXT9+4/gmKL" +
              "ER6g3esBPwo/F1aO0+pZL5vLfKBA26lkCARM="),
      new ToolKey( 5, 10, 5, // 0x00050a05
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBALQV82MHUZvj/Pb6jzYURaf99MfpCuiDADNMM5N5UY44vK2mvkbkH7l" +
              "IEFFn137GS4HXyUiULj4JyJ7BglLanPECARE="),
      new ToolKey( 5, 10, 6, // 0x00050a06
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBANyZouTMPEyoUpw2r5BSaziIUfml7CoEJtIWCK8HRwcosyLJW1s49Jv" +
              "C2MWIFe0w09tCVRNf1qRSLsm/7p86rMsCARE="),
      new ToolKey( 5, 10, 7, // 0x00050a07
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBALWcqlXYL5yI1XoPdS38PBmCqVMN5xXBTUZkmbsCSV7U2eNtxY681av" +
              "tKbIHy6KUG4GS2q5vAIzICmC54tQe3FUCARE="),

      // architest
      new ToolKey(11, 1, 2, // 0x000b0102
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAMrMrgixndnh4qOil0r28mQF4iXBHUbjVes0QeCM0BBRGfsa8BHi8w1" +
              "y7RK3/0Hiv9iDE4LcoKbEg8O1NIKml2UCARc="),
      new ToolKey(11, 1, 3, // 0x000b0103
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAMN3SUM/k5QVef8t7EvUwJ4aG/uRJLI7t+BaB0+0Czvvw9JUP+XxzCE" +
              "iQyQfn6kFdcfu9BYVW2ywj+UXuITS1IMCARE="),
      new ToolKey(11, 2, 0, // 0x000b0200
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBALyqjq4Wf5LKcjBEbgQ+2NGaVr+Q7kBd55X4N9gQdcAsGYDtRzG+USZ" +
              "y995Yt80uDjzQn/HLSkUJRRT5r/IUN2sCARE="),
      new ToolKey(11, 2, 1, // 0x000b0201
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAKSiaksZjmvCr7501qBY6F7VZ3hlc214NztLzhzTh0Ift9kV4j+Yq8M" +
              "g78ZrQJG+g8nckOLgFyjaiJWhMoNOdHkCARE="),
      new ToolKey(11, 2, 2, // 0x000b0202
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAK1nnxOGt2zIw3b4ncOpBVRCOJ0MDS5705iGde8nK5N8oLm0EQuoyUs" +
              "cPvivooeDnDJHiMSKcBgbCrp6V4DA7UECARE="),
      new ToolKey(11, 2, 3, // 0x000b0203
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBANAt5bLNr/mgsM+F9RMh0Y/tAMHxOjbjTgkxGQ0QFRCuDVwzfqaWf1s" +
              "xeZ17C+QkgPAtKpG8PQtDaQJ0PSEnmXcCARM="),
      new ToolKey(11, 6, 0, // 0x000b0600
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBALWk6+HpO9U7DIYyl74bagemUaTSkRLBFbuHD+RNXfqOkmBv3PzPKKi" +
              "IAHJl61WB4mPKDVIHtpn2+GRLDHq0LXkCARE="),
      new ToolKey(11, 6, 5, // 0x000b0605
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAKnAou/AYD2ASJkwZ1tpxVK5ROX9J69Ljkr4MQV4b2LFmSh3z6Jy35m" +
              "6e4GPuzFWYZ4zg4jJus1Hl7mu+PkZiT0CARE="),
      new ToolKey(11, 6, 6, // 0x000b0606
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBANb+XTzkem0olNX2GXt7BTG0Iu+Gtd+WlNHsXQisYx1H2sC0LTNGeX5" +
              "QYPr0D4ttCTSrVeniRG8RQ967Kl3DsWECARE="),
      new ToolKey(11, 6, 7, // 0x000b0607
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBALKKm2oFqNFTy4zZnhpnFczKp5mHSQuH8hhdfF8dlZck9JdveHRUmR4" +
              "Cvv1xc+lsd1y6j4TZh7W2tLTRESDuSw0CARE="),
      new ToolKey(11, 7, 0, // 0x000b0700
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBALQuvBMZgF2icc4a9hKxtBnmEUgOvDp9UHRkfEf4e9+Tnvpi678/ItM" +
              "hUmSJf8DgwI9/14jUOPUK4uU9VI89orsCARE="),
      new ToolKey(11, 7, 1, // 0x000b0701
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAOKb8cEs9XjZ0l6C0mr7LUx9EiRBW4vJuPMo+ZwchVF1hJ+rTZQp0gH" +
              "PSJ7AAHZhI3YQ+oYDRBj4AAGPZvOhgTcCARE="),
      new ToolKey(11, 7, 2, // 0x000b0702
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAL/7cCC0GsBT74poBrgDKoFZ19PX6INGEi+ynuShyqxMNYQbhJObEvF" +
              "/QWSoHsEM6MSK4umHXXcqTOqCVnwixn0CARE="),
      new ToolKey(11, 7, 3, // 0x000b0703
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAKqi87VUreqP4/qAuFqGbquY9x9Q/43hGZy1wKLM31TYB42JeXOQ+f7" +
              "qyYCfISBQtz+d2mjCTZjF/eNsMZkFD6sCARE="),
      new ToolKey(11, 9, 0, // 0x000b0900
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAPZ65Xdv/7X1KpNxipcths5P0QxzOHVVG0hDQBOUr4in5nn6ibn49tM" +
              "9lqjGOwAE7+vDd2GMJs28dnqzUTMLr9ECARE="),
      new ToolKey(11, 9, 1, // 0x000b0901
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAJiYZyjQfn+EMaO7f40SNCd3QVJSMVi9bZQlR1cTJH2RtizdJtL2AOh" +
              "sDMH4li0tq5VlujxqqqxQ66Yp20rihcECARE="),
      new ToolKey(11, 9, 2, // 0x000b0902
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAOGg7/ol36cJYAJ8LO3YjuuXJ6Eect/y5ahN/lPaCBo9NAQzzuJHutd" +
              "ckuNcNF7qNDRZvyENPBxhSou+kvqzFy8CARE="),
      new ToolKey(11, 9, 3, // 0x000b0903
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAMDYwLrfkcD74qEQ9nMdw3LqTIHXdjarwHbQ7X5xhp73d5IeX+bJm/n" +
              "OCm2cDNMqvj+4UOmc/oFx1N0t/ehq8FECARE="),
      new ToolKey(11, 9, 4, // 0x000b0904
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAM3Rc3ZgzBPsuE40Wtg1NRpBY4jfYJESeqlIA9DKW7KOAIpm7wrtkMo" +
              "rsxnielAAKviKp55wzLUwxbcBQdeWrFsCARE="),
      new ToolKey(11, 9, 5, // 0x000b0905
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBANIMR+UrwtB392P1v92JwDa+++gc6VhxQ/VcGRFrGltypeJBaiQpIZ/" +
              "wkRHa/6WeHW3m7MXJoxQU8xWYXPAmf2cCARE="),
      new ToolKey(11, 10, 0, // 0x000b0a00
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAJE2xzFoN6+OlSbzNOTeWhK/4rrn7xgcgliEGtzAUBFKzKbsRDz8wL6" +
              "vjwwENcgnyBQBKk0c/m9Rm0MAViG1T6UCARE="),
      new ToolKey(11, 10, 2, // 0x000b0a02
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAKqRdKaH+uTDraFAw1BtH7zrkWCSCr7bY+glrSOr21BgXt33iiK6/rA" +
              "iRXS1uNNzoeU73Hfl58Zeva5tfCRO90MCARE="),
      new ToolKey(11, 10, 3, // 0x000b0a03
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAJyV/nbGh1nqytBrWewYQIdPEicm9h1DrVMEYZbp37I1q5hH0++pugg" +
              "Gw6j8k3HXZ7bFDG1ijT9dt+JKkbVdSK8CARE="),
      new ToolKey(11, 10, 4, // 0x000b0a04
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAMvoxZG6+K27DPsM4ia+AOny2Nk9V1ReHaOgo58sMniPS9P4+A/gFTR" +
              "V41K/GoRTzGovnwhbZWo5uuAx9xrf9OECARE="),
      new ToolKey(11, 10, 5, // 0x000b0a05
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBALiHJt2su/PePS1f1VaiogWTlubBkyq3h9DlkKm/L1FP6OVzVNmVomB" +
              "KN6Nj2YtxQpt70gZjkbskj1A7eQm/pSECARE="),
      new ToolKey(11, 10, 6, // 0x000b0a06
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBALP58NvXWl/yztffa37r2zoINhky5FHyWRuVjZb7+RsymuDPuAM+yye" +
              "bujhOjR1Z4j9ecBQjNK0RC5JcuCHoblUCARE="),
      new ToolKey(11, 10, 7, // 0x000b0a07
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAO5KY5edJMKRI1m+j6OQnWD+870/PIiuu3MvavcU09gHMTLrP/EBiI4" +
              "oKkWCWl2+BWyB1AzsvT3+VK8ZuEKCzA0CARE="),

      // jtestr
      new ToolKey(12, 3, 1, // 0x000c0301
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAKcebFiEltIbc9YAsC6V+kqRJm3wcfN96jaqDZ4+/1bfdg9Yk/V4AUP" +
              "dpKpXdE0N6921P+TWIQmBETfQ1xQXhzUCARE="),
      new ToolKey(12, 3, 2, // 0x000c0302
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAMgk5AaiOKukuLCPYWQb7Urrjb1nweR0bErFQRc4nRT3A17eE2FnqSy" +
              "4YjASzCxvjyh585io/wWRZjUw5V4W72MCARM="),
      new ToolKey(12, 3, 5, // 0x000c0305
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAN0p+6lIHhC8L6i7P50lKJED6fHYrFW1JzeOhbNi4jfkId+4a4eOG1S" +
              "uONA3NCzYOOKT6ej8BXyG+xr3mMI5vbcCARE="),
      new ToolKey(12, 4, 0, // 0x000c0400
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAMZanGmry8Wgr6ldiB+wqENoZNJRc+R2Y/h3asbJLJ6NObPOn5/Vf9z" +
              "FI/ipSqOKCtwiQIa9GbBjaBKtTcxtRIMCARE="),
      new ToolKey(12, 4, 1, // 0x000c0401
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAMZBIyAI9ec0EJT14NA0G4ncrSFTvt33S0JUSmRwZ0rTUhnPnGqblys" +
              "tLGJ5gZXjI0PjThDG35O/rmT+GZ6gFykCARE="),
      new ToolKey(12, 5, 0, // 0x000c0500
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBALp842Ixsooj7Q4rciPgLUQKePCbQ60UUzTyTe6/HcS/1+pwB4tWVOk" +
              "XvU78Fwuaj/8ZZ6AHpTBiLtEDQQNE51MCARE="),
      new ToolKey(12, 5, 1, // 0x000c0501
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAIiDRDqFb6FyGMtOcg69/yVhOCuz8wADNMLxgyegFh5PIzKV8Gu5h75" +
              "mp7WZ2mGqN6MaET2Y2jn4jTTqB5p7ljcCARE="),
      new ToolKey(12, 5, 5, // 0x000c0505
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBALF3pqSoX7vMWZBKO6x7LX6K/tuENDSh8RJ6CTIKJoEQY7QxEnOJpP0" +
              "3VCcslX2ICUu3zKfXLUfUx3GvaKA6b0sCARE="),
      new ToolKey(12, 6, 0, // 0x000c0600
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBALF8xH9szJpX41aVsU0uGf7GnDEA6c0AEzbHRBuQ+FK4BaGnCHS4CvY" +
              "wqddUu1ZS3wLipuPFleQL0XEx3KsDeN8CARE="),

      // localizer
      new ToolKey(29, 1, 0, // 0x001d0100
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBANBeaUrCo5Bcb4BUFLjrrpqEdT1DG6ezHtxNu9Z5Vn142PaeJ6YqtDB" +
              "lJXZaRoCgdDxE6q4HMT0/ldnPUl9lHGkCARE="),

      // devixer
      new ToolKey(30, 1, 0, // 0x001e0100
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAJ6khsnMPS1q3tEFiDkd7uGCVDAuwk2i3DnjRB6LDaLcZX6CT05FF0D" +
              "6CH6IcgMGVrDthZw3NIyGUIXo7VTrCJ8CARE="),
      new ToolKey(30, 2, 0, // 0x001e0200
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAL3HvzlLuY3TDMgS8UtXe5VljCFLD9Msn1cD1UMuBNx6nuz9V7KyqVP" +
              "5CUoIzjPWooAtdyKv4NX6x1XkOxa5dTUCARM="),

      // codefix
      new ToolKey(32, 1, 0, // 0x00200100
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAMe2V3maT0KY6uOIY5UV6Nk1C0ZbnL7vPQ3evJWtIqWJBWfq8zW+8ly" +
              "vwaysXUZVEGZbhxxObHcSgMMfEJyr5fkCARE="),

      // codefix stb team
      new ToolKey(32, 2, 0, // 0x00200200
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBANIODBqKSUDKU4+cJ+YXn4q3heHDbsHPuB3H+XywMJhYdZeuPIlowB8" +
              "QDSE97eff24wsCbfqhyNwFG0qsSg7qyUCARE="),
      new ToolKey(32, 2, 1, // 0x00200201
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAJpaBZFsDhD+N/DxCF0m+XC24JTab7CGOXZMe+Q1Mgv9CAh7ErMEtTN" +
              "NzouqQRvqcr6OvTgCvXCzaGppHyeSJW0CARE="),
      new ToolKey(32, 2, 5, // 0x00200205
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAKTV1P9NMWY8PfLPMeMIP8O0bdes3VRv9u0/j/iS5XGItPJpwctyiZ6" +
              "RzXbDUYOkod6VBaquNtNYqjH+37KTDL0CARE="),
      new ToolKey(32, 2, 6, // 0x00200206
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBALKJx5toYJ/RFIav8CQ+JOHeLVBTgG9QYPzYNCkZF4ei3S5JXeOIX4J" +
              "jULwEFCrG+g4gamE2lwGm/EXgtv2U5acCARM="),
      new ToolKey(32, 3, 0, // 0x00200300
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAJGggsT7xPi5VyPlcl82XxuyubsnjmSWQKRAQe8SEcg6Y08ghuwR6YR" +
              "+Ep/Y8xE+ToNMT2RLAYduqNlDp4mn7VECARM="),
      new ToolKey(32, 4, 0, // 0x00200400
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAKHKNDDNdjbjl07C2HtfieAYopZbM5uTe3MxaqwkJBsB2z7oztjGJoD" +
              "Nw8zs2ibbXOL2pKYP6ae6etZDN6XEsXECARE="),

      new ToolKey( 44, 4, 1, 
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAMSa7rLyjuBdct0+FEOjR0MIr+m2/z+0sjAy1IRakd+87g4jR4Ee1bY" +
          "Bg7+xdunBDomJRG0c3UZ3kq6cHquEkUcCARE="),

      // jtest
      new ToolKey( 45, 4, 5, 
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAOA5BQsR4W04YHplyEHyK6ai1S87rICABquxG97rnGf3DekTIdjggATDdab" +
          "Aj1MRrRfkzMEOIRcu6XaaDQFGX2ECARE="),
      new ToolKey( 45, 5, 0, 
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAMqwWfrP3w7+V2nwVZsmSvCEOxFyeayuw7hlukg8RoXSwojTfxH8EWM" +
          "zkWwDml3E5aooRGyfb5f7IdzfU61PlQ8CARE="),

      // bdtf
      new ToolKey(33, 1, 0, // 0x00210100
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAJXw+U3r5OMJfPoVYo1xLAHwjxL04r3TVgqLHWKQw40ciGnVrFquFoU" +
              "zZfHK3iZfSFwLNjllfx02+9K7t2xjl1sCARE="),
      new ToolKey(33, 1, 1, // 0x00210101
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBANLsjeHAqW3pJj8UApujKq/7eQVJ4xqd/mHN+T7qnG7/l9Mmxy5l1WU" +
              "LUToIZL6yeSZHbXDCRsNGb/9HGcxZ2VUCARE="),
      new ToolKey(33, 1, 2, // 0x00210102
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAJ/UnaHukaP9eAWHd4JVwd4KjhwYIbAVxX9Cqvvgz+aaqHor7rg4LWm" +
              "9vWLhYw0Qz7+JWm2Cx+2slZnfIIJEG8ECARE="),
      new ToolKey(33, 1, 5, // 0x00210105
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAKqO+41WVGlgG1TPtWejBbG4RNJW7iMeeHqoyLtkq3j9qmtl/oE9/b+" +
              "RLJYo8LJdJhPs9Ttlo8Dwt4Nbus0easECARE="),

      // virtualizer
      new ToolKey( 34, 1, 0, // 0x00220100
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAL6WKTii5fSp9XZ8+YMkfyJBOhjDVFdw3DUXFJtzke4NprHUCFMezPS" +
              "sQ625GWxg2EKTGb+l42Bg0QJz5fcHrvMCARE="),
      new ToolKey( 34, 1, 2, // 0x00220102
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAN2GF3a7zWvej72OcvIrliBLiI8Bq8edRqtxOxD2x9czCZniQZjEdCy" +
              "Fn8jL10jVj3TBE4iL4rdzb8ATHJtPe/UCARE="),
      new ToolKey( 34, 1, 3, // 0x00220103
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAJuzMxfmJqPvrrs7exibcKnuFJPK8E+Czjgi9JO9RF/Oarpv+8OOxCt" +
              "+uE6LuTRZfjDQDIXIq80e4h3Z1TN1lNsCARE="),

      new ToolKey( 39, 1, 0, // 0x00270100
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAJTbbUzKzIHc4dG8SPgNA0ILlxP1CB5tCyevd+dHWyPh8H8DTEeBif" +
          "jhY8ETECrtfq7jmBzcVNWZ4y7Uov0UcH8CARE="),
      new ToolKey( 39, 1, 5, // 0x00270105
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBALQC53A2D7mkxVtDtJ8MO5hS+fqhYXdRDvkuvYN0bASvp3PlVH3Czr2" +
          "DXEGK/fCg5UotpvYgq9f6c6nENH0F6jUCARE="),
      new ToolKey( 39, 1, 6, // 0x00270106
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAK92yCsISge+WfD3rbvNVZlOFQfLkVYFTxQMB8K1DiVWQ0JpV9qqyFE" +
          "gP+Ayy1qLGCNynR+niADRSf8q9VESwhcCARE="),
      new ToolKey( 39, 2, 0, // 0x00270200
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAJ1LujscOv2lrNZQBozmmXOIr7fbOPXe53wtszddJYoUhXS3a2K0ThR" +
          "JebjwIyE25Nih03BrKlnR8irzgVga3psCARE="),
      new ToolKey( 39, 3, 0, // 0x00270300
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAL+iqmKyyIwWHtB/RLMqYeJI11gZYF3MKhU52Swa5GxJXj58IfdAkqv" +
          "OvzrSZuD9pZLAJKXyjve0u4nH0KW+dukCARE="),
      new ToolKey( 39, 3, 1, // 0x00270301
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAOdFjW7znzwyTt31sf+jP5JnCLAdTAYgks9ymZ98uQcIzrgAZvCsAMG" +
          "npJRi1H4evbvm2nkRwvsF8kKQ9XWZBxsCARE="),
      new ToolKey( 39, 4, 0, // 0x00270400
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBANLod/IZlq9+9HvfhohKZK9T2YAPgdqnUk8S5bSsBjcz3Ve+BXd/HXe" +
          "q3eQfT5wfiBOsVp4tHZLJ2YvkEnq2cqECARE="),
      new ToolKey( 39, 4, 1, // 0x00270401
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAKdOGQxdIpg3AkEbC31/P7LSH9PuWBy/3eFQgliRGprLIu+tqcinbEt" +
          "ckHmDd9TJfDxShRt+S2SCVo0W3Z/f8f8CARE="),
      new ToolKey( 39, 5, 0, // 0x00270500
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBALjxvVHwUgxn7pMJJXlLXFlqF/u7KC36PpvancKWedczWOboPmSrdM7" +
          "PBNI9Kx85dLIOzcUgeOn+P1AIXz5PF2MCARE="),
      new ToolKey( 39, 9, 0, // 0x00270900
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAIsl//kLUsnVDPDD+sRVRsoRISGf4P/oMdDqTV2saIHDBOxJBtsG5fv" +
          "ixoDe8JTCWgbomY7wylujOLXAs1g9Mk8CARE="),
      new ToolKey( 39, 9, 1, // 0x00270901
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAK1j85fnSQOPdibpTNpR74SutS5u1fPBIVJ+loYqrdFAFSsIKFY1snL" +
          "nf+ACegWZ9qmf5hT8GW+oDrTC7dGRhmMCARc="),
      new ToolKey( 39, 9, 2, // 0x00270902
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAJyBzsDQPsVDzG09L0jd7ur0Q6qJLmBMq7NDD92tLab1zt5X8EgCkq8" +
          "YqRVeStdGRmIWBYfxyBbLYY3s9Bfj5/kCARE="),
      new ToolKey( 39, 9, 3, // 0x00270903
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAKpqaT2LqKxAmPhRk9/JodzKCfekhVwRXExcIUoboOH6381mnM212AV" +
          "2z1kiFGZbmDiMPxXhqN/4eE8QSUpADikCARE="),
      new ToolKey( 39, 9, 4, // 0x00270904
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAMpmTS+Hlkt+jvgcuW/7JFQJPrg6dXeFYz7CVxb9f5fd5bniIixjw0b" +
          "dzxpp5piJGj6JYb84TFfRp/2RJ6Lt07UCARE="),
      new ToolKey( 39, 9, 5, // 0x00270905
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAL880Kkeq0zFewVV5nGnYroIzuWkf335HDWoUn0lbNDMSr+4JTqr9G3" +
          "gBajFPtcEe92yZtE0Au+D5s213R8pRWkCARE="),
      new ToolKey( 39, 10, 0, // 0x00270a00
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAIsrCIMGl5SdT0knBaLTtAcPggoroh+QZC6+JsELQylj6BvuOvr2TNb" +
          "KBr2hmC1aW+8YLblcahVBPLnXL9dxFL8CARE="),
      new ToolKey( 39, 10, 2, // 0x00270a02
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAJTxpWaoaa8nWgijKKtU4oHyv/Vh7zswcaZEOOwmeXuvTdQGvHJVZGI" +
          "Re8K2QQBR6QkzHhJlfX4z4tPpYO3cUEMCARE="),
      new ToolKey( 39, 10, 3, // 0x00270a03
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAMJJgm7ENlCdIVGpPh+q/zymp4K8A13lt5WXvfunlV3E0ABeaeuEFc2" +
          "qn1dIr9U9sI+hxnN1wGH/z5KBLGocc1kCARE="),
      new ToolKey( 39, 10, 4, // 0x00270a04
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBANrLkhxkGIRIIc2zQy/YhD2jDtBCJw1P4rSwfs1Rfj6ugZYqwN9ng6H" +
          "IF1Qwnm7icsZwOpvNosbo3UeDrhwh19cCARE="),
      new ToolKey( 39, 10, 5, // 0x00270a05
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAMd7fpstpPVet+a+uu4F6tsc6TaT5muV34J6hjUoydUDjq7BWROb+BJ" +
          "otDIBlCm6k+gNg8wWv+5iG6YMGCffjJcCARE="),
      new ToolKey( 39, 10, 6, // 0x00270a06
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAIsek6uV4a599db85ERdH2uOOefEC5qb7p4O9thWc1w1b+FutrbnvwwkJ" +
          "KRzDBvUmJzIy33YMiTgFftjFDAosekCARE="),
      new ToolKey( 39, 10, 7, // 0x00270a07
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAN0kHjOmGzMW/qrDmOdrwYpFNCgSFKjg8dxtC9NoJoAj3D18rWCpoEuy" +
          "rP2Kkdh1hNC5kbTDou5uGA3YQN+BcJ8CARE="),

      // logdriver stb team
      new ToolKey( 40, 1, 0, // 0x00280100
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAOJpcT7ttWh/LeLKh+bowktCRnFyyoj4T7SQLHo8E5qBexcNbPiVZQC" +
          "KHDOgRTbAblkdF/oV6R04KKde9gamRDUCARE="),

      // agent stb team
      new ToolKey( 41, 1, 0, // 0x00290100
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAKi3wPKQ9iiKweAOwhgeY18b7xT2MU0j+yD6lO3Qu6205f+DU3u4Kstz" +
          "6zihMxsIx5gB/4+B8FGXBsuKIfZ+Zj8CARE="),
      new ToolKey( 41, 1, 5, // 0x00290105
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBALMVgQmlUwAaQU+GmxUxA9jUYsyPj1/Q0ABOas0eUZvKM6Df0yqPneU" +
          "9RBRBUh5wn4xH37zPuymKJNd3iv9nIf8CARE="),
      new ToolKey( 41, 1, 6, // 0x00290106
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAL5O8A+FfDw3rfQBbVt5cVPcQrJUqA0ja7EyaF5B5OPURiwnx0NJnft" +
          "DdBIkYElKHSEslcgP+h73YlONu1VQTUsCARE="),
      new ToolKey( 41, 2, 0, // 0x00290200
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBALhK18hEOecx6+qFFYEYRoYnqAIyvxAy50NwebCwWHthN4zipZd9ukz" +
          "27IdcvqTKoxSwpllncMj/hTsni2iKiAsCARE="),
      new ToolKey( 41, 2, 1, // 0x00290201
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBALnKjf5HOjwPfoMN8JvCGbyNjo/wqCgl88qqEPOFgWVb2Vu8EZ+Y0ZS" +
          "RH8EUfzPpVQkloia5sLIMW8FDMepHEGECARE="),
      new ToolKey( 41, 2, 2, // 0x00290202
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAJBXS6akBzFKLfFf1vvMpRWTpXivABUXCFZPgGw2BVD7S7/itiSNqcW" +
          "50yqTflhYfncG7kLKm9nEGcx1FOcEPEcCARE="),
      new ToolKey( 41, 2, 5, // 0x00290205
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAKMep//W0rYbuBOn7wXy7SqfFURGSyqX3Rn9a1NWqsCRBC2vQ/RCvf7" +
          "rq0f9taEVsHoQ9RNDlEW+2j8v0JiPua0CARE="),
      new ToolKey( 41, 3, 0, // 0x00290300
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAJxXvoyb1IhMccuSdmXDm4rTo1pbQPQqbQ2m5yxJcBHlMshuQgKdjof" +
          "ab9w1k78IOCIX3ewlCt5K9b197ySky4kCARE="),
      new ToolKey( 41, 3, 1, // 0x00290301
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAKJTWt1wtBoXb32BkWg29wKoLvmpf9d8Rktjh4F33DdT5MoUooibv3P" +
          "HQ3cgMqhjipgcM6Gc6lN9Z2GRJ6JdkccCARE="),
      new ToolKey( 41, 3, 2, // 0x00290302
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAL0oKswZKjH0ypANfhpmGilriJzMuRHexyHYRlhm3xwjAYtofjKDGqZ" +
          "Dwz/BTJqY+EEhuAfVO4FGg8C0vLOf90cCARE="),
      new ToolKey( 41, 3, 3, // 0x00290303
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAKIzXhGcdgPo1pefueqtAVltjg6wGgqQ1dsXSuBNsYJD4ytIm7QRFsD" +
          "z8nMgRQX5fQdH0jIc4QdE3DKgGoOQFJUCARE="),
      new ToolKey( 41, 4, 0, // 0x00290400
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAJd7pYUuYWoAnzUb6oZGzqnoEdjSfYHehxHrytL2qwIX0J+h5uJky4M" +
          "tPdgNjbGWp3DSDq8+Jgm5pXqmaHQ+YfMCARE="),
      new ToolKey( 41, 4, 1, // 0x00290401
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBALuUTsH9UvegFfoLrys0JjBGn07PUCgOTxwcg3VnKII2XJO9AUR61bh" +
          "5mvx1tj/yqlimtWjwZD6QDDA/j+bSOgcCARE="),
      new ToolKey( 41, 5, 0, // 0x00290500
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBALFSxgkNFy6EjtosrUavo8Inotq35Fwy6cqxVzHkhoRF77bH9nwC4hL" +
          "nhJnqPUDJoIH+IDJQdeY81mnDihKtzZMCARE="),
      new ToolKey( 41, 5, 2, // 0x00290502
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBALfKGAEGDUxqVYe2v3xbke27bRkFWDcihJDMCktdOVphaXmmNDIvDov" +
          "kLCwYhrK3WsRqp0KAV0jBphxFk2pt3gUCARE="),

      new ToolKey(42, 1, 0, // 0x002A0100
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAK8gKbAWHlR5EJtw1hvph5pSnwUifAdg0Bnbs72cyEuMkFQBwoYKU3v" +
          "hNOcWL7diCBAys6JOmB8uJ4aatYljWWECARE="),
      new ToolKey(42, 1, 1, // 0x002A0101
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAN4pyI1vmDJzU5wwk9DkBe7F6zbLvxy9m+zrRTzqqZx8xpqPNIrtobJ" +
          "HGoATWSZu2uBHzfRyIINuHYgdORFV3lUCARM="),
      new ToolKey(42, 2, 0, // 0x002A0200
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAKN1EU/35z7X9XoXp45u2Y7OkFNAdkH2F6kfrtXfPQEVFGkgSF+Y3k5" +
          "hUBUj4bPHc29JXbBErGTjW+oaaeUo4S0CARE="),
        
      // FTS server stb
      new ToolKey( 43, 1, 0, // 0x002B0100
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAKQ4O+YfMjp203WtCvF/KraeIYiS/9myyQvIZehTkRlna7kJNQ9mLaW" +
          "4FtMViFVs+XwBxZcTkPUt1yJKvXq6TMkCARE="),
      new ToolKey( 43, 1, 1, // 0x002B0101
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAOd9dxUuBQjgi1GmgGYvZRnFJ+FPAy8mZwGOW4Bq+zmbpMbJFFw1qU3" +
          "Kqtlwpva9TTwHSHZ3pxDnR3+wYDATN8UCARE="),
      new ToolKey( 43, 1, 2, // 0x002B0102
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBALeQFVimHynnWNpVPv9tsF9+0o4CXkxBawaPQXCUgoBqmeLrkOqBnyR" +
          "FxsgGhG4E093eu58B3Dq47PWt0lDzOI8CARE="),
      new ToolKey( 43, 2, 0, // 0x002B0200
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAN0bI1/drmZo1N93o04xF9tz/R+Q2n/61dtjdUmaTAmNUuCUOsv1RU8" +
          "bSSF3wBuH+cvV8onETcuMeu/k2VDv8y0CARc="),

      // xtest/jemmy server & stb
      new ToolKey(46, 2, 1, // 0x002E0201
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAOROo3uM731fGKMhNz7SyqrX3DXA3hXQVK9H4pThgI5e45n5rjzTLXk" +
              "whRXABKjiV/ECAuTzmXngJUEOUyTebhkCARE="),
      new ToolKey(46, 2, 4, // 0x002E0204
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAMSI1fTmFJAfASvbi+xDNH1vMw3R76IMV6HONMY/X7nddNsSqwnMcu7" +
              "Q0MF6mxjKmGcefdWtQrMouc/mP0hWFmkCARE="),
      new ToolKey(46, 2, 6, // 0x002E0206
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAMgNv3Y3fHsdwnrqINvXR059WVAWzi+xluelZNi5RoDMITaxTYtQ9Ap" +
              "QO/dNmR9RuEXqTigEmLvzMMVN+ev9WPsCARE="),
      new ToolKey(46, 2, 7, // 0x002E0207
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAM7n9uU5wG5M3TDMxI8XKXcHh6YauATIll3aJT9/sjtaHlRa2hI038O" +
              "Fl9gm3sg/D7WNzTK8j8rabb0aJy3q90MCARE="),
              
      // local activation
      new ToolKey(48, 6, 0, // 0x00300600
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBANOLJdqQlEp0hhDbrSNT0Aw/N9f6d86qtaZOX7drNCY9yIi+xlT+P3A" +
              "tBh7w5XxZQm6C8qebsdLKwXXobYA+RQkCARE="),
      new ToolKey(48, 9, 0, // 0x00300900
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAMPt/1/skb/ZMQ9mzZazzP6jmnUG4Fs/J/DM5fqv/cgw6SDd5n+3zS/" +
              "NB9PS9VExSFcC1s2KKwBrd+S4cMCqSGsCARE="),
      new ToolKey(48, 9, 1, // 0x00300901
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAOLK44GLrBCQm05q2fKhskyQ97pyw3imYqItlxZIRKj0KM6lzIxA4Xe" +
              "rp+HBPjtBg1C6T0I/ob+N4VK0G6eGNV8CARE="),
      new ToolKey(48, 9, 2, // 0x00300902
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBALRAhOT0is0a3WNOg8PrKdSNKPMzCNwfG2Njda03P+Cxm1SRyIaZypr" +
              "i/A8kHgaSjwGk3jUT3+ClnXzcCBGpxEcCARM="),
      new ToolKey(48, 9, 4, // 0x00300904
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBALAng7wjiDaH8PaSXgk0wUjF+01cp3dVql8n/pm+7M98EGi0x+tQ7Jv" +
          "9g1AL7CdOUCIXPYT6hWe1ZlrWmSzsNx8CARE="),
      new ToolKey(48, 9, 5, // 0x00300905
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAKgJksCR3r2jvy0sCpb+woJWSWf8a2Bq/kLjUZ4LfsqfBj0DCcsHyLG" +
          "uAfff47wiqoQnbAGE2urERug4kR0MF7kCARE="),
      new ToolKey(48, 9, 6, // 0x00300906
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBANKVUEkWrXQtw6d3vkJeFVfsnVOXq7ZOmOSqYwFAhVMjo17vr4p0Cu1" +
          "A4nE+oDqLsyyi1e1v7ppC5EazFMsOADkCARE="),
      new ToolKey(48, 9, 7, // 0x00300907
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAK2kJjs8YbJyqx6fo79kfj1Zm05DaC7eIF516NOFwaZLAh2ahPkgfK6" +
          "M3F2NXxi2VSk4kVWVEOLhZaL3YV9XmV8CARE="),
      new ToolKey(48, 9, 8, // 0x00300908
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAK0hOLoftiSM4acesSroc0oAhbdMRV0kCqhisqkUw3NKQujhbavVBi1" +
          "PYqi8g3p0ix8TAOS9HaostAtp9VJQI9kCARE="),
      new ToolKey(48, 9, 9, // 0x00300909
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBALh5gH17+tGT/n8RppUobCT4g0O+SCZfV9WpExvSPOpbQOzJiKdLHOB" +
          "zlGc4NSlu/ywxPyRn7pyDmNOiYvZTmM8CARE="),
      new ToolKey(48, 9, 10, // 0x0030090a
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBALymSVaQArMTNM8wGKWtXAo2tTcb2ASNu9UNM/TlAmrPw+YGN/aVh9X" +
          "oPKNu9xbVpne4h/o66aOc/Q2im5eOaCcCARE="),
      new ToolKey(48, 10, 5, // 0x00300a05
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAPBco0jqIg/NGWSmDjbpwhiLVoMFGS731KzdYIRdY9MdM7DC6BEvnJW" +
          "2BOObJDQD2KQ4Y9SMyA/ltgaRo+c5Lb8CARM="),
      new ToolKey(48, 10, 6, // 0x00300a06
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAL/TssN5rp0NptNkdRd4KIfT+2lHrUlLTkFILzUjkqwM/hj79TJEgaR" +
          "fXVvoNYr1ZFrjVh7VLJUrQQBmvyHCsQ8CARE="),
      new ToolKey(48, 10, 7, // 0x00300a07
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAMBSKLAXzQQ5EYRDPJUSqo2UnYJ/N9d3J+sarwf6Jt6h2jc4StcWd2s" +
          "g/aCkN+jltZ1iOP1UTdUpxXnYjU2D0RsCARE="),

      // i18nalyzer
      new ToolKey(47, 6, 0, // 0x002f0600
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAM0VH2Ek4lJW1+NBpbBcM5YKU9nvQgqxqPdcpi3KBFS4X7mZSN38kQn" +
          "QZwkwOI1a3V5Wx2yn6gqvl1yu2XS6Y7ECARE="),
      new ToolKey(47, 9, 0, // 0x002f0900
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAKycIWUhu38PFthuARc6EoRKfFfC5wIhZwaAtZrEmAPA9hsWtKgCRd3" +
          "PzAxRlz0zKXGN/VvE4jnXICIxp8dLm1MCARE="),
      new ToolKey(47, 9, 1, // 0x002f0901
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAKcitlsxZhIhq2nW3kItJfMgtjWXvVlR7rGZkCGFIPRP7KQcrE4VMLa" +
          "g7KZXtpH0VlPI8lvd1x9F/kAPhSKKE68CARE="),
      new ToolKey(47, 9, 2, // 0x002f0902
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAOI+z1vzXF05Srap1GNogRtTut6GDTRAKe3QiQSX4DGpf94j/VLlBK4" +
          "pL4ZTg3iya9VmInpRWiyQ+2xjaWo0cucCARE="),
      new ToolKey(47, 9, 4, // 0x002f0904
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAK15Qz6kYgEGSjvp9mAwkPwt7h4mGE7RoEMsEXWVNyWdQPYnkcpig35" +
          "x3nEfHjhZWyqH/uiGsagXe0CNTjG5AQ8CARE="),
      new ToolKey(47, 9, 5, // 0x002f0905
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBANjh75LjV5X3h9qSrwhhFYjJqs2XjCtu7AXfdAJd1au6m31xYHh31h+" +
          "pDy//c2Z35XvqloCd+VO8zmjZ8Jooz80CARE="),
      new ToolKey(47, 9, 6, // 0x002f0906
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBANsEKSDtaulLj58UwtXjfGggnd9fjIfy7igEBCc0S4zg1adSw5oI9GU" +
          "fqOw0mA6tnQq3cPoQHvKoNdJzu22146cCARE="),
      new ToolKey(47, 9, 7, // 0x002f0907
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAMkcE+XsoqGYqv6Vy/AZoU7xw9INIaBc4jTjfXwvxQWGajnc7ihAjkq" +
          "qDI36nayvjP2GyHx4H0vbKyLCARqj7p0CARE="),
      new ToolKey(47, 9, 8, // 0x002f0908
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAMItDr5E+vRdHLOTSvHM6OGxM80HFmjdgQO+ocDs74i3PDkfFdVxPKG" +
          "IPPhhWuzec6WikELWrkxwLk+YBFf/i70CARE="),
      new ToolKey(47, 9, 9, // 0x002f0909
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBALPJB6n1XI0B3YDcNo4KpyL3DaO4vLswJQpdYtgFCJuZTGXYzblvc0q" +
          "+hNsR65d6V6YNjbk/b09euFHQ8p+FDjUCARM="),
      new ToolKey(47, 9, 10, // 0x002f090a
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBALC39DLCFnAjDPvRhvtj14gNcvJmqWRFgwKo1takGSSfpfD7Hj9FPG8" +
          "G/CLyl6iF8YCaVxcnTBqXq60sDHk4QG8CARE="),
      new ToolKey(47, 10, 5, // 0x002f0a05
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBALxjJkMI6hvsRDv7WLzIi0b7SRTTWQbiSrlYdC7NyD+hKn9ewBPwvcW" +
          "a+6+l9r1Hq4wn21KwXvswajCyPWBGFQkCARE="),
      new ToolKey(47, 10, 6, // 0x002f0a06
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAL3HujkfAYGO3ZCsMKF+45BkFJoQKN55cfwdr4HG2jm+Kbrz3o/JmO/" +
          "7NsYD0vNVowiyGOns+wxNNGv20bFGL50CARE="),
      new ToolKey(47, 10, 7, // 0x002f0a07
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBALpVr2BUxawalueo/CJq4vnBx0z5LGDVVXphcOhPytJpds9ICnu7Pl9" +
          "3UVZQbpazhUC2248FPml8U8ewWRWvrssCARE="),

      // jtest offline
      new ToolKey(0, 0, 0,
          "let's see if jdoe@mail.example or 'the other crew' can crack this"),

      new ToolKey( 49, 1, 0,
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBANLaZWmJh12cYS4ERjBGc8FE8I0gNhMT++DkK8gzWnKOhZxRgwkKvG3" +
          "O3WqZ0qZqnjOQ3kPGQHisB4xSIB6YkV0CARE="),
      new ToolKey( 49, 3, 0,
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBANLaZWmJh12cYS4ERjBGc8FE8I0gNhMT++DkK8gzWnKOhZxRgwkKvG3" +
          "O3WqZ0qZqnjOQ3kPGQHisB4xSIB6YkV0CARE="),
      new ToolKey( 49, 4, 0,
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAKJajp1gaGAFx6cNYZqDvirCEzwKyKyp7QUs8J9539FvpcDWPycRbxV" +
          "Gm6xBjpysx2qkCcJYqJ8PdXxaaEbWZukCARE="),
      new ToolKey( 49, 4, 8,
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAL0+EP73KvXYoJPx+obVb+7a9WbTJMUH+hWpt3bnu/E8KxUenaz8PJ9" +
          "TAP72/hMMnzmu7GKgkVakq9+S63aKgLkCARE="),
      new ToolKey( 50, 1, 0,
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAI/vfbYlbNaxN+4uQ2KmhddLKGkaLXyMQEATBLGgnJ6wpQ5XI/VZhPw" +
          "j+cRyZy7jed7UNaWQswgcgh371l7JtlkCARE="),
      new ToolKey( 50, 2, 0,
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBALEZ5tbTC5AB7fsBfVChTR/cwkQRT1tNmh/ryfSpBas0u7OYD3nhjxM" +
          "kNf04Uy7SRuf7dGnHPekFYweXv4ria58CARE="),
      new ToolKey( 51, 1, 0,
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAKFH2pmX5NVZov9nIuruT8s/Ykxrr65Ugpb+53kxU2mmlm3mtj7hliy" +
          "CHl3eIzI/GOR7GpeMK+QXG5OpEoeZzsECARE="),
      new ToolKey( 51, 2, 0,
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBALwhKm44Glc0gMEPW7DTY0DGoLDvLn5xLRxzLWqxrT8DTkHCvDm2x3+" +
          "+eFUrJzBNwkFU4r2kLBCSBVmC9AFFfX0CARE="),
          
      // service administration nsd (non-standard ;)
      new ToolKey(52, 9, 0,
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAN4yYlKf1gz93Nd5EFH/dO5ONK/Hq/VaW6kV8B1cAZCXGxHc4pi" +
          "udE37vyAv7r3pXVK47R5yU4/wqW2lHk98YN0CARM="),
      new ToolKey(52, 9, 1,
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBALCqXB1By/pfd/gP/yHYSwqB/LXexHMSdPD0rpRCwMf1hwaJIzM" +
          "kOGPWI2p7XgRMxnYGfBIMym5VKbl/6eO61SECARE="),
      new ToolKey(52, 9, 2,
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBALA3gIzeUb+1uSV0V52fu4qv+8z/iwSq5hdeZSk1vE78oH68SZt" +
          "cGztdIK3stXCKUC+J5pHGDgSineTViDGx8usCARE="),
      new ToolKey(52, 9, 3,
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAPOZQl/rdC89KfVNgySJHiGY7Iq1tXeFWzfIVaghNTQgB4oTdbE" +
          "QLDnNTsi3NNcGoqgFpxpZnhBsS8kf++bYhPkCARE="),
      new ToolKey(52, 9, 4,
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAMP3WsaXfoY/7uzR4ti1NQjlyLOg+P6kCLmtCvSL8xuh3iG8U70" +
          "jFs+O8qg/bIzGhzoy5vE2CstaUccCma5REHcCARc="),
      new ToolKey(52, 9, 5,
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBANEAHQsojFMG+pDKyDoMthnXTvPkUpvYzeA5ANmfnNDfocDvohR" +
          "8KFwq6a5/8iSiEd9smCyDyYA+Axb/4QBmB80CARE="),
      new ToolKey(52, 10, 0,
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBALcHTpJzgTEY1x6+0z0DsuAd+nE2D39hLWjAszxJ0nRBVj9RgQ" +
          "IMhaySD2FcTGSsOaoId1udgwPnlXKmwP8hBfkCARE="),
      new ToolKey(52, 10, 2,
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAMgxIlgnBfJpwEHdTmSDqB1+0AMhrltu1whjA6lO6aXTy0iyBW3" +
          "c6WDpn6lstjk/IgkHR84g7n/0wCLN1wBS3QUCARE="),
      new ToolKey(52, 10, 3,
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAKd3jMx/CrwGavJIGipZaTTiFRpu2tAuffl4Q4NYANzs6/X92s8" +
          "HTq8DBxwow6inoUGndIUkbvfshjUFnXRtygMCARE="),
      new ToolKey(52, 10, 4,
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAL/2YfnQESl4m4MlF/DgAwC6a80lq6tMThKxZ9QuvWJsu/VB5JbI" +
          "43mNFOsz89rTJ2d0rIy/3rAgGE/dLS1Gc+cCARE="),
      new ToolKey(52, 10, 5,
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAJp96/SZYR/ffKVJw5rlWLzMkVaUdSg5v404nEd9ykS/3NRUEiK" +
          "GhJOlvcwiSBRlmTSJQJ+SjkZhfbOBUGySLiECARE="),
      new ToolKey(52, 10, 6,
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAMqtYrdtKXkXMOYmbVgShLqMu9Pc/kQry6vmyEbdf5rX+TaawlcX" +
          "kg5cpclR1rGgnkmiir6fKurQspiGMglxVWMCARE="),
      new ToolKey(52, 10, 7,
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBANiQZ5tYsJLRROyw0bUr7b77JMcDqdzTZM4E7coDqrWzkp3hpdK" +
          "gjFwvDcZqB+XbAnHKbuw9G3Ll3jzia0yEOL8CARE="),
          
      // jtestonline stb
      new ToolKey( 53, 9, 1,
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBALm7BlLwIWbvSWoUNH3+I3wGZzZhWV6lqQQRccLq7gz8XJDrZBL" +
          "sHY+Fs1Dc8iQ/6bKrsQZUpBWRaKjrJ4hlovsCARE="),
      new ToolKey( 53, 9, 2,
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBALfg6O8TwEjnRrVIiY1jTILZz4YxZFqBdBFeoW9OvJAZbvjbrXv" +
          "yzsAffOgtiXruDG6Qim7f9XGufe2L8Slo9HcCARM="),
      new ToolKey( 53, 9, 3,
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBALftVxdbGAyL8oqRtqVkxSwuraxDa29cz0tvnlh/Jb1j8yxCnLH" +
          "JhQ/6r5FOgC1G0ELSHp2xwHnhc2NkPmIfd1UCARE="),
      new ToolKey( 53, 9, 4,
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAKd+Doc43L4qjBWmdBz7vC8ZSBNVFPxRrQWzz+9h9jl7LbhnSgH" +
          "Th8qR1yHPmXREX78rePLnRvhyxzx7gYnGMG0CARE="),
      new ToolKey( 53, 9, 5,
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAKEbIfKKjMfXzE4LCMTVKdh3Ud++/vCmSHeB6P0iBmVmijKgeDi" +
          "MHbMvTLrMuPYW7j2pNXGGHpH/QActyKFdEi8CARM="),
      new ToolKey( 53, 9, 6,
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAOBt1rs1OkTrG55h7bcPEbklGrrcIGVYeUmlNeqiRrCvBnwrsUL" +
          "iXF6FHRnV7Cx0MUlZTfIq7Nd2T8AHhtwNsC8CARE="),
      new ToolKey( 53, 9, 7,
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAJxEqaFxiskrIdxCB1rQBHPMSrU7WtwUBQbMXwlyJTws+pbxTZm" +
          "LVa5bMfpa1tzL9S/iPNJ24Nxx8AyvRN0XY/MCARE="),
      new ToolKey( 53, 9, 8,
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAJoUgvHUYUH1JMI6SCPkC5iUksytL92Cf1OcsN7+BUPQM5eoZQv" +
          "nORBM67h29tOPyuDe/kuQ7HwY89hWEEvijTcCARE="),
      new ToolKey( 53, 9, 9,
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAN6Z/gCFlUJJm08JlAKsm2boWmZVEdX7nvuQxwa4G4xerc8pINk" +
          "QPJg7xCm7U2IQfGOo0TsIWKOnrJwdcU08YeECARE="),
      new ToolKey( 53, 9, 10,
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBALszh6bWdpy3fnfW3MlL/5l1U8qHSvQ9AZVnijsMxyDYO6trAY+" +
          "A5kl1n91ugPHIZHTIbZ2AP64zZc3sySMGCwcCARE="),
      new ToolKey( 53, 10, 5,
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAJfduUWoqX7dLEPIcp6y58Fe1iGXFwD0qur6ZoDiEBgU/YrltsU" +
          "icmG95uMlTdVI6//mVWn0IsFGjpDapoD5Z0sCARE="),
      new ToolKey( 53, 10, 6,
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAKxPeZ0SxAvfMPNEKp0Nhe9tFOyzFxMFtJNp26BAjDYsC1CkrRU" +
          "04PGTsS1PREO+m8uc+uyZOOmHW02JzLRjZMkCARE="),
      new ToolKey( 53, 10, 7,
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAO8zTn3RjaJSt37K6lj3boeUC/RdVgY0n2XrsvcrRNLXDHh9dQc" +
          "58RKMVcb6fVOIwzZu5PDWWszvhOHuF/bRlR0CARE="),
      
      // sgs server stb
      new ToolKey( 54, 2, 0,
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBALWY9nEPXlbUU5g7hXIv+0b9nGcFUzg8KoE5+HmoFEsiDqIuv68" +
          "UgmDPqBizmbWqhvBmR8NIpNxKlbSPZkgIYTECARM="),
          
      // jtest new features licensing
      new ToolKey( 55, 2, 0,
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAMDEKgrUGQpa1PBh3ILkxjhExc34HEnvbLEMzwPEeVZmXm1sol6YWEN" +
          "xj+9fy+xqwXKP9E2CLjMXOBV9sEHkCr0CARE="),
      new ToolKey( 55, 2, 1,
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAKblRixcvqUIu7mz3IS5GxXedCvMaaJXxjB9vzdCu6cT8O8v5qFlTJ4" +
          "e+mcQU+2E0pqXJ0G2f2fhkweKweADnjUCARE="),
      new ToolKey( 55, 2, 2,
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBALfTsMRPGO2yikaJLS2cfyYHlXUCmZVazFmB1XrMWQQpXAXu1c8nPNo" +
          "cH+tshZjxgnLLY9rdMlskRvW9x1HAsFUCARE="),
      new ToolKey( 55, 2, 3,
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBANpfuy1eMIJpwD9mfxl6+WWwZcS4c6LkvWThNnim/IyCgBdrhGdDCg4" +
          "euiz+i79ixL9d4JiA5lJQSuqWodc6Jl8CARE="),
      new ToolKey( 55, 2, 4,
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBANwdgoOALNfyyViC8EAl7rknnuG6vA/Bfi+eqskvSOEbON1kyMgrt2T" +
          "gun8R1Lw5IfhzfvT2p9puTjlKRO+R+EUCARE="),
      new ToolKey( 55, 2, 5,
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAIcLEjOK1748uLziGBhRPBRTpZJ7utBtP6zU1yIHmDEMRwUGrJYJbG/" +
          "Uo5Mh2qDdcAbIoNzoK7BQTFQCePYj3dsCARE="),
      new ToolKey( 55, 2, 6,
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAKCFJLfeD7V2yt7y55LnYyDB40lm9NdlS8DOc9JQ8dYBcRp4OqWmcBl" +
          "y9Sjra6pQ60lpRy7FVdMIy10d94qnVZsCARE="),
      new ToolKey( 55, 2, 7,
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAI2T1GSud2h/oi+a8z7YkK3KnspZAUK5gdAdP+n42NBQQQ0zQMmR88b" +
          "vxPMRjebJF539rwngCRDUzCuwYT5mcQMCARE="),

      new ToolKey(56, 2020, 2, // 0x38 0x7e4 0x02
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAMh08cHaHu0VVIjdnVaKtTfB1v403mvAGWca2pfhEwDk1JDhWAId06D" +
          "nKx7FhaLqM6eoz1amKGGiGEbZ6XZsUqcCARE="),
      new ToolKey(56, 5, 0, // 0x00380500
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAOBQMcxNb3HPD1X8RKSk2Bg8VdU7k/v6W1WIZmdcfkVSyPIzid2MV6M" +
          "qUXJ8VlQMMVSmCIDuHbnsEKA2RIoliQECARc="),
      new ToolKey(56, 5, 3, // 0x00380503
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAI7C2XiUcFVhTtDS55sp3+y+RCMQUhUhuw2pGo1aI82d5lq5MiIA3504" +
          "ztq0U0KI3sWxD/uikJlu6h6biQKMo2UCARE="),
      new ToolKey(56, 5, 4, // 0x00380504
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBALJIF65Y5ILR96xFGMOpEl5kY+wWaKkbPZjcrd5O0GGhn14M7OkqZrI" +
          "nGXR8CHPFg9I6zJJ3elKCdLFkd/W1Z+sCARE="),
      new ToolKey(56, 5, 5, // 0x00380505
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAMh08cHaHu0VVIjdnVaKtTfB1v403mvAGWca2pfhEwDk1JDhWAId06D" +
          "nKx7FhaLqM6eoz1amKGGiGEbZ6XZsUqcCARE="),
      new ToolKey(56, 5, 6, // 0x00380506
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAMRI1SOG/Gg0AKQx0S3iQMc2S2cwbTz4FRlmFa1aYK4ilgZVOjpEqB" +
          "SfCydiMQxqjmw6GMtGCa7QPHvcLGMVn1cCARE="),
      new ToolKey(56, 5, 7, // 0x00380507
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBANZYGD1y3Jbuz8dBFywUW5L7FJG2F7wDPag4vub3SBXHIARE6N0k1DQ" +
          "BP0wmUzek3uYFmv+RzFjdw9XldRbqDRECARM="),

      new ToolKey(57, 3, 0, // 0x00390300
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAMUEyzy31O1Bto1DujOstDn12/lm3lbRkBhwnOvwrBvxRarKHHgHdPU" +
          "WJkAsDkKaRBmp4rneYf8MlHZ0eDP9rQ8CARE="),
      new ToolKey(57, 3, 1, // 0x00390301
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAL6f1fRafumhfiLIsy6jV/Ec5uCrmvFMUyqrxZJvfDUWXWMzPcbsRai" +
          "uHv0vBmbB2DhT4sgsTpFVlC1WNi49Q60CARE="),
      new ToolKey(57, 10, 5, // 0x00390a05
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAL37TPQP1f+d4bU/HkbJH0dl6FeTULMa7prEv3A2IHzoPUxVWsiIicL" +
          "hc+MU2GiB/cyjcTdurwXQcIiAgf1mC08CARE="),
      new ToolKey(57, 10, 6, // 0x00390a06
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAJsWa1x5mDZkr5m7nEad34n9XmA+UsB/YCq6XSd0RHq9aT2KNGEWGHy" +
          "g6UaRG9AZjtivyDU9k4xaXNHvu4Cv3RcCARM="),
      new ToolKey(57, 10, 7, // 0x00390a07
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAMB/KWaNjzxGO/SLQgOyvuww9JWop9okafbSs29joi78dbmeA+wrMjl" +
          "i9+DGJyNs3iXqqYHqITbOPVBV+SdlGsMCARM="),

      new ToolKey(58, 10, 4, // 0x003a0a04
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAMhvEziePkk9Ipez+AJJfxsOZku6kheROdDydfdtanFBKm7aq/ldtiv" +
          "cIstZGGGLVIjaBuqQKLG3qh+EAasun6cCARE="),
      new ToolKey(58, 10, 5, // 0x003a0a05
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAN4ZIJPpOwTXCrGB/ij0gv6n/q3tV069UUS1sygt1n9ghTc+Oo+k0FB" +
          "ZGBhXzGir4YIAs1xegp4rzbuwo3qznCECARM="),
      new ToolKey(58, 10, 6, // 0x003a0a06
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAMCys3e1AwzjXaQOMDqIoK791s0++K54cZv9ifO4c4Cza8yqUxKcGld" +
          "hfg6KNPQr/1X6sksenPaIt2KDqR1tJs0CARE="),
      new ToolKey(58, 10, 7, // 0x003a0a07
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAL7FQhppgjCMDFKiwNNYfRMy/7PJOmWZ7PA8P7MnbdQKs95fXb4utFh" +
          "Qw8saycbadkuyTJCO2ZQ2BVPOghcNKNUCARM="),

      new ToolKey(59, 10, 4, // 0x003b0a04
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAM9ofXYR5EppJXec8CUb1Si1/yKtdF+5TkUBmxkMAjxU7HnebOISXSA" +
          "a/AoZC9MjDNYHaFP1IDAquQfh3alCPiUCARE="),
      new ToolKey(59, 10, 5, // 0x003b0a05
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAJlJ4ikiUtT7UFt65L7AoMIN2ETp+Bf/AmqQ/ehFrW8sBg/LEiZp9rn" +
          "mzfW9qFsUEkIuLQL2JSDBpVBCFf0I4XMCARE="),
      new ToolKey(59, 10, 6, // 0x003b0a06
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBALqmI9Pva9HtzkTGajqcamzWQJwXN1ARfW+iEuwCJ2A/p55qwurNYZ+" +
          "75d9DPZpjLVHWEiS63rSyopvvylezZg8CARE="),
      new ToolKey(59, 10, 7, // 0x003b0a07
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBANUT313SG4Rrj3tT088Ueff4APM6kq/Ho7fpPG1MvYozeKA5HyxXvds" +
          "zPB+UGen1yzVgLdsY7CYekbFEKyxv4eMCARE="),

      new ToolKey(60, 2019, 0, // 0x3c 0x7e3 0x0
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAOYXwLvt6hJxuK+ekxQsu0GCDz/lnjLzJYTdtWLoSRcagsxf1TkesdC" +
          "aZLomij6+KV+26ZrHPHg7hdOTSR9vqKMCARE="),
      new ToolKey(60, 2020, 0, // 0x3c 0x7e4 0x0
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAKMnn8esvNSzbBydMw9z/iZ0sFj+dV1Q0//ElrWXVQrM1tkFu2CTlVhi" +
          "QgVupKcBVjexsgjuwlnRLKHlAYiyTvkCARE="),
      new ToolKey(60, 2021, 0, // 0x3c 0x7e5 0x0
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBALjKg2fx39hBMBU5QpZt2TdYgGe9fbzIWpBAsIOcr9VT9LVI8KmMma3" +
          "Y8P72D0uQ2IQwnl9jWDjzvBmO2XTT8vkCARE="),
      new ToolKey(60, 2022, 0, // 0x3c 0x7e6 0x0
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBALW8FBTsP2hl+YulKWLsPq9pAs0XWrFqxqCgQ9j4G7m0BIBq5+hUEvb" +
          "mzYe9OdrJlE/+mKiED9KjXxtk2UbkW6ECARE="),
      new ToolKey(60, 2024, 0, // 0x3c 0x7e8 0x0
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAMMXUe/Ft0Fo8XlGdfypvZj/A/dpPD2EbItUOntXCP2bEc6MNprV+bi" +
          "0S1X/CKLPSXG4IlW+4bDLxB2bKG93K2sCARE="),
      new ToolKey(60, 2026, 1, // 0x3c 0x7ea 0x1
          "MFowDQYJKoZIhvcNAQEBBQADSQAwRgJBAKcO2o1AKpojxC4iAKZZrxHxYhEGtVp/HRvuWYK4PbrABPKHfwJiT3q" +
          "+tRNmleOE/h9eAg4y2BqJipuc7exDvc8CARE="),
  };
}
