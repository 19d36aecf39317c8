/*
 * PLACEHOLDER until branch `pages` lands: these activities compile there (live chat, Experience
 * League, profile). Only lets Home's entries start them on branch `home`. Delete this file when
 * merging `pages`.
 */
package com.adobe.ultimatesuccess.Activities

import androidx.activity.ComponentActivity

class ContactDetailsActivity : ComponentActivity()

class ExperienceLeagueActivity : ComponentActivity()

class ProfileActivity : ComponentActivity()
