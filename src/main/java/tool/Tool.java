/*
 * Command-line entry that takes one argument, encodes a randomly chosen entry of the KT table with
 * CTool.crypt, using the argument as the key and ka as the alphabet, and writes the argument and
 * the result as two lines to special.dat in the working directory.
 */
package tool;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Random;

import useful.CTool;

public class Tool{public static void main(String[]args){String ka="RqseC5wrzonIBvj0HxPSVkGAJXWyuO3a9tN1gKcDfYd7mQUbZEM6842FTLlphi";final String[] KT={
"GPCq35oTLBOXyvi29RdwkbplsmKnxZuN6aD8U0YHtShJVM4e7f1",
"xWYi5Ez1doBUhsZSM207raVujmRXwKyD6tlGeQTNcJIvkCOpgF3",
"czx6ro1FCfZy8n3BUXGbgNsP9SweqYtKAHmkuadWI2EJiQ5pDvl",
"NwPjatQH8rS1VTn9XlFhUukAMB4emEbdW73xsKpqYfZIyzJR5cD",
"iblWOLd4Rx3yNgaQHhDBoYcvwPIMe5XK29fsqJGzmZj07Au1SU6",
"1TnLhExPlsMcBpdXU9v8uYy2NGIjrCfo7eVJDqkz4WZgOQbA0wt",
"fnLOFlYDisWzaHm4ycGIXKjxVCdM07Uo5Qp8gkbrtAE16STRh3e",
"PxtEAsoLX3r0udFIY1hT6eHgBCOnZJwSl2ikpRaW8j5UGc9MbvK",
"O9rtsXDo6VmcuCJI8inx4FG3lT5KBWkpjSqPgQLdY72zywfN0aU",
"arfPWHNGD0SVJO7wuEoAv4dTijMnQRB6zqCs5x2LlpKcmFYIyg1",
"9NCLQES3rUMHdjTFymeknh5Glgox16IRYzvcZWD47sOb8iVXKJa",
"DKPTgrIwEQmpAi9Ze5tdVl3LBY6Mvhqxu7UNR28fcs1z4GabJyW"};if
(args.length<1){System.out.println("usage: Tool key");System.exit(0);}String p=args[0];
String kk=KT[new Random().nextInt(KT.length)];String s=CTool.crypt(p,kk,ka);
try{PrintWriter w=new PrintWriter(new FileWriter("special.dat"));
w.println(p);w.println(s);w.close();}catch(Exception e){e.printStackTrace();}}}
