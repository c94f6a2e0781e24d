/*
 * Picks a random countdown, then repeatedly draws six numbers from 1 to 45 and counts down once
 * per draw that has no repeats; the draw that reaches zero is printed.
 */
package com.dalnevel.algorithm;

import java.util.Arrays;

public class Main {

    public static void main(String[] args) {
        getLottojackpotNumber();
    }

    // get jackpot number for 2016 lotto.

    public static void getLottojackpotNumber() {
        final int MAX_NUMBER = 45;
        int[] lottoNumbers = new int[6];
        Arrays.fill(lottoNumbers, 0);
        boolean isDuplecate = false;

        // The start is 0..20971519; at 0 the loop is skipped and six zeros print.
        Long randomCount = Math.round(Math.random() * 20971519);

        while (randomCount > 0) {
            for (int i = 0 ; i < lottoNumbers.length; i++) {
                // Math.random() is in [0, 1), so the cast gives 0..44 and +1 gives 1..45.
                lottoNumbers[i] = (int) (Math.random() * MAX_NUMBER) + 1;
            }

            for (int i = 0 ; i < lottoNumbers.length; i++) {
                for (int j = 0; j < lottoNumbers.length; j++) {
                    if (i != j && lottoNumbers[j] == lottoNumbers[i]) {
                        isDuplecate = true;
                        break;
                    }
                }
            }

            // Draws with a repeated number don't count.
            if (!isDuplecate) {
                randomCount--;
                System.out.println("Countdown : " + randomCount);
            }

            isDuplecate = false;

        }

        for (int i = 0 ; i < lottoNumbers.length; i++) {
            System.out.printf("%d ", lottoNumbers[i]);
        }

        System.out.println("\nCongratulation!! Happy New Year 2016!!");

    }


}
